// Stand-in for the platform enum of this name: where a floating form shows.
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
