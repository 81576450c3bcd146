// Stand-in for the platform enum of this name: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
