/*
 * Singleton reader for staff dimensions through one helper.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.staff.DimensionConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制维度仓储
 */
public final class StaffDimensionRepository {
    private static final StaffDimensionRepository INSTANCE = new StaffDimensionRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(DimensionConstants.DIMENSION_ENTITY);

    private StaffDimensionRepository() {
    }

    public static StaffDimensionRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject getDimensionById(Long id) {
        // Only id and iscombdim are selected, so callers can read just those two fields from the
        // result.
        return helper.queryOne("id,iscombdim", id);
    }
}
