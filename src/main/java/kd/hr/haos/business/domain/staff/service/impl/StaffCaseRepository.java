/*
 * Singleton access to the staff-case entity through one helper. It loads every record and writes
 * changed records back.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制用工情况仓储
 */
public final class StaffCaseRepository {
    private static final StaffCaseRepository INSTANCE = new StaffCaseRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(StaffCaseConstants.STAFF_CASE_ENTITY);

    private StaffCaseRepository() {
    }

    public static StaffCaseRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryAllDyns() {
        // An empty filter array applies no condition, so all records are loaded.
        return helper.loadDynamicObjectArray(new QFilter[0]);
    }

    public void updateDyns(DynamicObject[] staffCases) {
        // The caller passes records loaded here and changed in memory.
        helper.update(staffCases);
    }
}
