// Stand-in for the platform enum of this name: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
