// Stand-in for the platform class of this name: a control showing HTML content.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        putState("content", content);
    }
}
