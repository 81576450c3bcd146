// Stand-in for the platform class of this name: a custom client control that receives data from
// the plug-in and raises custom events (customEvent) back.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Map<String, Object> data) {
        putState("data", data);
    }
}
