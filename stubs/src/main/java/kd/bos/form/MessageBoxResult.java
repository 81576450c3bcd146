// Stand-in for the platform enum of this name: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel,
    OK,
    None
}
