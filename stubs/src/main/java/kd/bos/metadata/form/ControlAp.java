// Stand-in for the platform class of this name: the design-time description of a control; it makes
// the control map the client receives (createControl), which the view keeps as the control's
// metadata.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String id;
    private String key;
    private String parentId;
    private int index;
    private Integer grow;
    private Integer shrink;
    private LocaleString width;
    private LocaleString height;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control as the client receives it: its set properties, under their own names. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        put(map, "id", id);
        put(map, "key", key);
        put(map, "type", getClass().getSimpleName().replaceAll("Ap$", ""));
        put(map, "parentId", parentId);
        put(map, "index", index == 0 ? null : index);
        put(map, "grow", grow);
        put(map, "shrink", shrink);
        put(map, "width", width == null ? null : width.getLocaleValue());
        put(map, "height", height == null ? null : height.getLocaleValue());
        put(map, "style", style == null ? null : style.toMap());
        return map;
    }

    protected static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
