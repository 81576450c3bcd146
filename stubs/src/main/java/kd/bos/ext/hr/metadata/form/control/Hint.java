// Stand-in for the platform class of this name: a hint bar showing a text.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setHintContent(String content) {
        putState("content", content);
    }
}
