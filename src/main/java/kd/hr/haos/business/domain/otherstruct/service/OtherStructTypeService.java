/*
 * Looks up structure types by entity-number suffix or by id through one shared static helper. The
 * suffix query is static, while the id lookup needs an instance.
 */
package kd.hr.haos.business.domain.otherstruct.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构类型（haos_structtype）服务：metanumsuffix 为各架构类型实体标识的后缀
 */
public class OtherStructTypeService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("haos_structtype");

    /** 按实体标识后缀查询架构类型 */
    public static DynamicObjectCollection queryStructTypeByMetaNumSuffix(List<String> suffixes, String selectFields) {
        // A type whose suffix matches none of the given values does not appear in the result.
        return HELPER.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("metanumsuffix", "in", suffixes)});
    }

    /** 按id查询架构类型，没有时为 null */
    public DynamicObject getStructTypeDataById(Long id, String selectFields) {
        return HELPER.queryOriginalOne(selectFields, new QFilter("id", "=", id));
    }
}
