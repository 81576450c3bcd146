// Stand-in for the platform class of this name: a picture control.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        putState("url", url);
    }
}
