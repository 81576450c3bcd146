/*
 * Returns a long primary key from either a full data package or a flat query row.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具
 */
public final class HAOSDynamicObjectUtil {
    private HAOSDynamicObjectUtil() {
    }

    /**
     * 取数据的主键：完整数据包取主键值，平铺查询结果取 id 字段
     */
    public static long smartGetId(DynamicObject dynamicObject) {
        Object pk = dynamicObject.getPkValue();
        // Flat query rows without a pk value fall back to their id column.
        if (pk == null && dynamicObject.containsProperty("id")) {
            return dynamicObject.getLong("id");
        }
        // With neither a pk nor an id, the result is 0; the pk is parsed from its text, so a
        // non-numeric pk throws NumberFormatException.
        return pk == null ? 0L : Long.parseLong(pk.toString());
    }
}
