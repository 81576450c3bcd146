// Stand-in for the platform class of this name: a panel that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.host.Meta;

public class Container extends Control {
    private List<Control> items;

    /** The child controls: as built from a description, else those the form's "layout" lists. */
    public List<Control> getItems() {
        if (items != null) {
            return items;
        }
        List<Control> children = new ArrayList<>();
        JSONObject f = getView() == null ? null : Meta.file(getView().getFormId());
        JSONArray keys = f == null || f.getJSONObject("layout") == null ? null : f.getJSONObject("layout").getJSONArray(getKey());
        for (int i = 0; keys != null && i < keys.size(); i++) {
            Control c = getView().getControl(keys.getString(i));
            if (c != null) {
                children.add(c);
            }
        }
        return children;
    }

    public void setItems(List<Control> items) {
        this.items = items;
    }

}
