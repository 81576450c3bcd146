/*
 * Reads boolean system parameters per business organisation from haos_sysparam; each public method
 * names one field and delegates to getBooleanParam.
 */
package kd.hr.haos.business.domain.common.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织管理的系统参数，按业务组织设置（haos_sysparam：org 业务组织，各参数为布尔字段）；未设置时为否
 */
public final class SystemParamHelper {
    private static final String PARAM_ENTITY = "haos_sysparam";

    private SystemParamHelper() {
    }

    /** 选择负责人时是否可选本组织以外的人员 */
    public static boolean getChooseChargePersonParameter(Long orgId) {
        return getBooleanParam(orgId, "choosechargeperson");
    }

    /** 架构方案创建人是否拥有方案内全部组织的权限 */
    public static boolean getCreatorHasPermission(Long orgId) {
        return getBooleanParam(orgId, "creatorhaspermission");
    }

    private static boolean getBooleanParam(Long orgId, String paramKey) {
        // A null org returns false before any query; an org with no parameter row also gives
        // false, so only a stored true yields true.
        if (orgId == null) {
            return false;
        }
        DynamicObject param = new HRBaseServiceHelper(PARAM_ENTITY).queryOriginalOne(paramKey,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return param != null && param.getBoolean(paramKey);
    }
}
