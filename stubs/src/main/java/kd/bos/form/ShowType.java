// Stand-in for the platform enum of this name: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer,
    InCurrentForm,
    Floating
}
