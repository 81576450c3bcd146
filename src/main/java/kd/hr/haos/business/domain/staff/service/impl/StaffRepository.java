/*
 * Singleton reader for staff plans through one helper. It offers a list query with id, year and
 * org, a single row with fields chosen by the caller, and a full load.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制信息仓储
 */
public final class StaffRepository {
    private static final StaffRepository INSTANCE = new StaffRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(OrgStaffConstants.STAFF_ENTITY);

    private StaffRepository() {
    }

    public static StaffRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryStaffByIdList(List<Long> staffIds) {
        return helper.query("id,year,org", new QFilter[]{new QFilter("id", "in", staffIds)});
    }

    public DynamicObject queryStaffById(String selectFields, long staffId) {
        // StaffOccupyServiceImpl calls this with org selected to find the plan's organization.
        return helper.queryOne(selectFields, staffId);
    }

    public DynamicObject loadDynamicObject(long staffId) {
        return helper.loadDynamicObject(staffId);
    }
}
