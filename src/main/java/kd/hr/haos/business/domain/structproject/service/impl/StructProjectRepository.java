/*
 * Eagerly created singleton over a base-service helper for the structure scheme entity, offering a
 * read by primary key with a chosen field list.
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构方案（haos_structproject）仓储
 */
public final class StructProjectRepository {
    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");

    /**
     * The private constructor leaves getInstance as the only way to reach the shared instance.
     */
    private StructProjectRepository() {
    }

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    /** 按 id 读取架构方案，不存在时为 null */
    public DynamicObject queryByPk(String selectFields, long pk) {
        return helper.queryOne(selectFields, pk);
    }
}
