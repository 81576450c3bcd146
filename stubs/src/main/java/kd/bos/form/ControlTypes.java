// Stand-in for the platform class of this name: makes controls from their JSON description: the
// "type" names the control class, "items" its children, other entries its properties.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

public final class ControlTypes {
    private ControlTypes() {
    }

    public static Control fromJsonString(String json) {
        return build(JSON.parseObject(json));
    }

    private static Control build(JSONObject json) {
        JSONObject props = new JSONObject(json);
        String type = (String) props.remove("type");
        JSONArray items = (JSONArray) props.remove("items");
        Control control = props.toJavaObject(Host.newControl(type).getClass());
        control.setKey(json.getString("key"));
        if (items != null && control instanceof Container) {
            List<Control> children = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                children.add(build(items.getJSONObject(i)));
            }
            ((Container) control).setItems(children);
        }
        return control;
    }
}
