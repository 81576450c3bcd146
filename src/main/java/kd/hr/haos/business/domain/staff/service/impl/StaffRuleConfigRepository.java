/*
 * Singleton check for staff rule configurations through one helper.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置仓储
 */
public final class StaffRuleConfigRepository {
    private static final StaffRuleConfigRepository INSTANCE = new StaffRuleConfigRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(OrgStaffRuleConfigConstants.RULE_CONFIG_ENTITY);

    private StaffRuleConfigRepository() {
    }

    public static StaffRuleConfigRepository getInstance() {
        return INSTANCE;
    }

    /** 是否存在满足条件的编制规则配置 */
    public boolean isExist(QFilter filter) {
        // Adds no filter of its own, so the caller's filter alone decides which configurations
        // count.
        return helper.isExists(filter);
    }
}
