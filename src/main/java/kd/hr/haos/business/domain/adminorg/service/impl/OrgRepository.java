/*
 * Gives access to administrative organisation versions through one shared instance whose helper is
 * bound to the entity key from AdminOrgHisDynKey.ADMIN_ORG_KEY. Reads go by business object id
 * plus the current-data filter, by version primary keys, or by caller-supplied filters returning
 * flat rows; genEmptyDy creates a blank data package of the same entity.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织版本仓储：行政组织（haos_adminorgdetail）的当前版本与历史版本，以版本 id 读取
 */
public final class OrgRepository {
    private static final OrgRepository INSTANCE = new OrgRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    private OrgRepository() {
    }

    public static OrgRepository getInstance() {
        return INSTANCE;
    }

    /** 新的空行政组织数据包 */
    public DynamicObject genEmptyDy() {
        return helper.generateEmptyDynamicObject();
    }

    /** 组织（boid）的当前版本，没有时为 null */
    public DynamicObject loadCurrentVersionOrgDy(Long boId) {
        // Both filters must hold, so a boid whose versions are all historical yields null rather
        // than an older version.
        return helper.loadDynamicObject(new QFilter[]{new QFilter("boid", "=", boId),
                QFilterHelper.createIsCurrentDataFilter()});
    }

    public DynamicObject[] queryOrgOriginal(String selectFields, QFilter[] filters) {
        return helper.queryOriginalArray(selectFields, filters);
    }

    /** 按版本 id 读取完整数据包 */
    public DynamicObject[] loadByPks(Collection<Long> pks) {
        return helper.loadDynamicObjectArray(pks.toArray());
    }
}
