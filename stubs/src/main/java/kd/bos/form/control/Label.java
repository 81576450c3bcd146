// Stand-in for the platform class of this name: a label whose text and tips can be set.
package kd.bos.form.control;

import kd.bos.form.TipsSupport;

public class Label extends Control implements TipsSupport {
    public void setText(String text) {
        putState("text", text);
    }
}
