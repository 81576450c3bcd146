// Stand-in for the platform class of this name: a cache shared by every session, by region. Its
// entries are rows of the store table host_cache (region, cachekey, cachevalue), so a scenario
// may start with some.
package kd.bos.cache;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DistributeSessionlessCache {
    private static final String TABLE = "host_cache";
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private List<DynamicObject> rows(String key) {
        return Store.current().load(TABLE, new QFilter[]{new QFilter("region", "=", region),
                new QFilter("cachekey", "=", key)}, null, -1);
    }

    public String get(String key) {
        List<DynamicObject> rows = rows(key);
        return rows.isEmpty() ? null : rows.get(0).getString("cachevalue");
    }

    public void put(String key, String value) {
        List<DynamicObject> rows = rows(key);
        DynamicObject row = rows.isEmpty() ? new DynamicObject(Meta.entityType(TABLE)) : rows.get(0);
        row.set("region", region);
        row.set("cachekey", key);
        row.set("cachevalue", value);
        Store.current().save(row);
    }

    public void remove(String key) {
        Store.current().delete(TABLE, rows(key).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
