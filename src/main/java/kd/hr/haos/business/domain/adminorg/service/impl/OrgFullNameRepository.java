/*
 * Reads the dated full-name records of administrative organisations through one shared instance
 * whose helper is bound to haos_adminorgfullname. The list overload turns org ids and a day into a
 * filter and hands it to the filter overload, which does the only load.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织完整名称仓储：haos_adminorgfullname（时间轴模型），adminorg 组织、fullname 完整名称、startdate~enddate 有效期
 */
public final class OrgFullNameRepository {
    private static final OrgFullNameRepository INSTANCE = new OrgFullNameRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgfullname");

    private OrgFullNameRepository() {
    }

    public static OrgFullNameRepository getInstance() {
        return INSTANCE;
    }

    /** 组织在某日有效的完整名称 */
    public DynamicObject[] loadHisDateFullNameDys(List<Long> orgIds, Date date) {
        // The org "in" condition is joined with the single-point time-line filter QFilterHelper
        // builds for that date, so one day selects the rows of every listed org together.
        return loadHisDateFullNameDys(new QFilter("adminorg", "in", orgIds)
                .and(QFilterHelper.createTimeLineDataFilterByOnePoint(date)));
    }

    public DynamicObject[] loadHisDateFullNameDys(QFilter filter) {
        return helper.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
