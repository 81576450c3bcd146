// Stand-in for the platform class of this name: a drop-down field whose items map values to captions.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, Map<String, String> items) {
        super(name, String.class, null);
        this.items.putAll(items);
    }

    /** The caption of the item whose value is given, or the value itself when no item has it. */
    public String getItemByName(String value) {
        String caption = items.get(value);
        return caption == null ? value : caption;
    }

    public Map<String, String> getItems() {
        return items;
    }
}
