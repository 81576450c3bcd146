// Stand-in for the platform class of this name: the list settings of an entity: which form lists it
// for lookups (the "f7" entry of its metadata file, else the entity's own list) and which list form
// the platform's generic lists (bos_list, hr_list) show for it (the "list" entry, else the entity's own list).
package kd.bos.form;

import kd.bos.host.Meta;

public class ListFormConfig {
    private final String entityId;

    public ListFormConfig(String entityId) {
        this.entityId = entityId;
    }

    public String getListFormId() {
        com.alibaba.fastjson.JSONObject f = Meta.file(entityId);
        return f != null && f.getString("list") != null ? f.getString("list") : entityId;
    }

    public String getF7ListFormId() {
        com.alibaba.fastjson.JSONObject f = Meta.file(entityId);
        return f != null && f.getString("f7") != null ? f.getString("f7") : entityId;
    }
}
