// Stand-in for the platform class of this name: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        putState("mustInput", mustInput);
    }
}
