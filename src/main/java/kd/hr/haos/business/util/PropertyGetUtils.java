/*
 * Reads a base-data reference id from either a full data package or a flat query row, returning 0
 * when it is unset.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据包取值工具
 */
public final class PropertyGetUtils {
    private PropertyGetUtils() {
    }

    /**
     * 基础资料属性的 id，如 "coopreltype.id"：完整数据包读引用对象的 id，平铺查询结果读同名列或引用列的值；
     * 未填时为 0
     */
    public static long getDyBdPropId(DynamicObject dy, String idPath) {
        // If the full path such as "coopreltype.id" is itself a property, it is read directly.
        if (dy.getDynamicObjectType().getProperty(idPath) != null) {
            return dy.getLong(idPath);
        }
        // Strips a trailing ".id", so "coopreltype.id" becomes "coopreltype"; a name that is not a
        // property gives 0.
        String refName = idPath.endsWith(".id") ? idPath.substring(0, idPath.length() - 3) : idPath;
        if (dy.getDynamicObjectType().getProperty(refName) == null) {
            return 0L;
        }
        Object value = dy.get(refName);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Blank text gives 0; other text is parsed as a long, and a non-numeric value throws
        // NumberFormatException.
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
