/*
 * Static helpers for staff pages: full organization names on a date, and an organization filter
 * for base-data pickers.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.org.service.fullname.OrgFullNameServiceWrapper;
import kd.hr.haos.business.util.QFilterHelper;

/**
 * 编制公共服务
 */
public final class StaffCommonService {
    private StaffCommonService() {
    }

    /** 行政组织在某日的完整名称（长名称），无记录的组织不在结果中 */
    public static Map<Long, String> getOrgNameMap(Set<Long> adminOrgIds, Date date) {
        // A new wrapper is created on each call.
        return new OrgFullNameServiceWrapper().getBatchOrgFullName(adminOrgIds, date);
    }

    /** 基础资料按组织的数据权限：该组织下已启用的数据；未选组织时无数据可选 */
    public static QFilter getBaseDataAuthByOrg(DynamicObject org, String entityId) {
        if (org == null) {
            return QFilterHelper.create1NotEquals1Filter();
        }
        // Matches rows whose org is this organization's id and whose enable field is 1.
        return new QFilter("org", "=", org.getLong("id")).and(new QFilter("enable", "=", "1"));
    }
}
