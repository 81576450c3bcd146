/*
 * Singleton wrapper that queries raw structure rows of the entity named by ADMIN_STRUCT_KEY with
 * the fields and filters the caller gives. It adds no conditions of its own, so filtering by
 * current data or by project is left to the caller.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织架构（haos_adminorgstruct）的平铺查询
 */
public final class HRAdminOrgStructRepository {
    private static final HRAdminOrgStructRepository INSTANCE = new HRAdminOrgStructRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());

    private HRAdminOrgStructRepository() {
    }

    public static HRAdminOrgStructRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryOriginal(String selectFields, QFilter[] filters) {
        return helper.queryOriginalArray(selectFields, filters);
    }
}
