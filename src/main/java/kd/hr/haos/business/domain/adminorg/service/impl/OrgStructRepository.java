/*
 * Reads administrative organisation structure rows of one structure project through a shared
 * instance bound to AdminOrgHisDynKey.ADMIN_STRUCT_KEY. Every query goes through filters(), which
 * puts the project condition first, then a time condition, then the caller's filter. The "current"
 * methods use the current time-line filter and the dated ones a single-point filter for the given
 * day; flat queries return only the five fields in ORIGINAL_FIELDS, while loadCurrentStructDys
 * returns full data packages.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织架构数据仓储：按架构方案与日期读取行政组织架构（haos_adminorgstruct）
 */
public final class OrgStructRepository {
    private static final OrgStructRepository INSTANCE = new OrgStructRepository();
    /** 平铺查询的字段 */
    private static final String ORIGINAL_FIELDS = "id,adminorg.id,adminorg.name,parentorg.id,structlongnumber";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());

    private OrgStructRepository() {
    }

    public static OrgStructRepository getInstance() {
        return INSTANCE;
    }

    /** 当前有效的时间条件 */
    public static QFilter createCurrentTimeQFilter() {
        return QFilterHelper.createTimeLineCurrentDataFilter();
    }

    /**
     * The caller's filter comes last; for example queryOriginalOrgHisDateStructDys supplies
     * adminorg = orgId there, and all three go to QFilterHelper.convert2Array as one list.
     */
    private static QFilter[] filters(long structProjectId, QFilter dateFilter, QFilter filter) {
        return QFilterHelper.convert2Array(Arrays.asList(new QFilter("structproject", "=", structProjectId), dateFilter, filter));
    }

    /** 架构方案中当前有效的架构数据（完整数据包） */
    public DynamicObject[] loadCurrentStructDys(long structProjectId, QFilter filter) {
        return helper.loadDynamicObjectArray(filters(structProjectId, createCurrentTimeQFilter(), filter));
    }

    /** 架构方案中当前有效的架构数据（平铺：id、adminorg.id、adminorg.name、parentorg.id、structlongnumber） */
    public DynamicObject[] queryOriginalCurrentStructDys(long structProjectId, QFilter filter) {
        return helper.queryOriginalArray(ORIGINAL_FIELDS, filters(structProjectId, createCurrentTimeQFilter(), filter));
    }

    /** 组织在架构方案中某日有效的架构数据（平铺） */
    public DynamicObject[] queryOriginalOrgHisDateStructDys(long structProjectId, Date date, long orgId) {
        return queryOriginalHisDateStructDys(structProjectId, date, new QFilter("adminorg", "=", orgId), null);
    }

    /** 架构方案中某日（为空取当前）有效的架构数据（平铺），按 orderBy 排序 */
    public DynamicObject[] queryOriginalHisDateStructDys(long structProjectId, Date date, QFilter filter, String orderBy) {
        // A null date falls back to HRDateTimeUtils.getNowDate(), so a call with date null reads
        // the rows valid now.
        QFilter dateFilter = QFilterHelper.createTimeLineDataFilterByOnePoint(date == null ? HRDateTimeUtils.getNowDate() : date);
        return helper.queryOriginalArray(ORIGINAL_FIELDS, filters(structProjectId, dateFilter, filter), orderBy);
    }
}
