/*
 * Loads full data packages of a base-data entity, all rows or those matching one filter, into a
 * map keyed by id that keeps load order.
 */
package kd.hr.haos.business.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基础资料工具
 */
public final class BaseDataUtils {
    private BaseDataUtils() {
    }

    /** 实体的全部基础资料（完整数据包），按 id 索引 */
    public static Map<Long, DynamicObject> getBaseDataMap(String entityName) {
        return getBaseDataMap(entityName, null);
    }

    /** 满足条件的基础资料（完整数据包），按 id 索引；条件为空时取全部 */
    public static Map<Long, DynamicObject> getBaseDataMap(String entityName, QFilter filter) {
        DynamicObject[] dys = new HRBaseServiceHelper(entityName)
                .loadDynamicObjectArray(filter == null ? new QFilter[0] : new QFilter[]{filter});
        // LinkedHashMap keeps the order in which rows were loaded, and the map is sized to the row
        // count.
        Map<Long, DynamicObject> map = new LinkedHashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            map.put(dy.getLong("id"), dy);
        }
        return map;
    }
}
