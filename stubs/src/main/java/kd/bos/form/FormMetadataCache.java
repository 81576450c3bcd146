// Stand-in for the platform class of this name: the designed forms and lists, from the metadata
// files. A list's designed grid (key "BillList", as JSON) holds a column per field path its metadata
// lists under "columns", or else per field of its entity.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static ListFormConfig getListFormConfig(String entityId) {
        return new ListFormConfig(entityId);
    }

    /** The designed list of an entity or list form, or null when it has no metadata. */
    public static Map<String, Object> getListMeta(String id) {
        if (!Meta.exists(id)) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        if (Meta.file(id).getJSONArray("columns") != null) {
            keys.addAll(Meta.file(id).getJSONArray("columns").toJavaList(String.class));
            keys.remove("operation");
        } else {
            for (IDataEntityProperty p : Meta.entityType(Meta.entityOf(id)).getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    keys.add(p.getName());
                }
            }
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String key : keys) {
            JSONObject column = new JSONObject(true);
            column.put("type", "ListColumn");
            column.put("key", key);
            column.put("listFieldKey", key);
            columns.add(column);
        }
        JSONObject grid = new JSONObject(true);
        grid.put("type", "Container");
        grid.put("key", "gridview");
        grid.put("items", columns);
        JSONObject list = new JSONObject(true);
        list.put("type", "BillList");
        list.put("key", "billlistap");
        list.put("items", java.util.Collections.singletonList(grid));
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("BillList", list.toJSONString());
        return meta;
    }
}
