// Stand-in for the platform class of this name: a label whose text can be set.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        putState("text", text);
    }

    public String getText() {
        return (String) getState("text");
    }
}
