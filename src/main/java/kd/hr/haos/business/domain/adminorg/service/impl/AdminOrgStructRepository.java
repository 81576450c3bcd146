/*
 * Singleton repository over the structure entity named by ADMIN_STRUCT_KEY, whose rows give an
 * org, its parent, a structure project and a long number split into levels by "!". Every query
 * goes through currentFilter, so it sees only one project's time-line current rows. Subtree
 * lookups build like patterns of the form longNumber + "!%" in subLongNumberFilter.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织架构（haos_adminorgstruct，时间轴模型）仓储：adminorg 组织、parentorg 上级、structproject 架构方案、
 * structlongnumber 结构长编码（以 "!" 分级）
 */
public final class AdminOrgStructRepository {
    private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();
    /** 结构长编码的分级符 */
    static final String LONG_NUMBER_SEP = "!";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());

    private AdminOrgStructRepository() {
    }

    public static AdminOrgStructRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryArray(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    /** 架构方案中当前有效的架构数据的条件 */
    private static QFilter currentFilter(Long structProjectId) {
        // Joins the project match with the time-line current-data filter; every query in this
        // class starts from it.
        return new QFilter("structproject", "=", structProjectId).and(QFilterHelper.createTimeLineCurrentDataFilter());
    }

    /** 组织在架构方案中当前有效的架构数据 */
    public DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Set<Long> orgIds, Long structProjectId) {
        return helper.queryOriginalCollection(selectFields,
                new QFilter[]{currentFilter(structProjectId), new QFilter("adminorg", "in", orgIds)});
    }

    /** 可用组织在架构方案中当前有效的架构数据 */
    public DynamicObjectCollection queryEnabledColByOrgAndStructProject(String selectFields, Set<Long> orgIds,
                                                                       Long structProjectId) {
        return helper.queryOriginalCollection(selectFields, new QFilter[]{currentFilter(structProjectId),
                new QFilter("adminorg", "in", orgIds), new QFilter("adminorg.enable", "=", "1")});
    }

    /**
     * 结构长编码在所给长编码之下（不含其本身）、组织不在 excludeOrgIds 中的第一条当前架构数据，
     * 字段 adminorg.id、structlongnumber；没有时为 null
     */
    public DynamicObject querySubDyBySLN(Set<String> longNumbers, Set<Long> excludeOrgIds, Long structProjectId) {
        // With no seed filter, a null or empty longNumbers set gives null, and then nothing is
        // queried.
        QFilter subFilter = subLongNumberFilter(longNumbers, null);
        if (subFilter == null) {
            return null;
        }
        // A null or empty exclude set adds no condition at all.
        QFilter excludeFilter = excludeOrgIds == null || excludeOrgIds.isEmpty() ? null
                : new QFilter("adminorg", "not in", excludeOrgIds);
        return helper.queryOriginalOne("adminorg.id,structlongnumber",
                QFilterHelper.convert2Array(Arrays.asList(currentFilter(structProjectId), subFilter, excludeFilter)));
    }

    /** 下级长编码条件，各长编码之间为或；orFilter 不为空时也以或连接；都没有时为 null */
    private static QFilter subLongNumberFilter(Collection<String> longNumbers, QFilter orFilter) {
        QFilter filter = orFilter;
        if (longNumbers != null) {
            for (String longNumber : longNumbers) {
                // Example: "A!B" becomes "A!B!%", which matches "A!B!C" and "A!B!C!D" but not
                // "A!B" itself or "A!BC".
                QFilter like = new QFilter("structlongnumber", "like", longNumber + LONG_NUMBER_SEP + "%");
                // Each further long number is joined with or, so one condition covers all the
                // subtrees.
                filter = filter == null ? like : filter.or(like);
            }
        }
        return filter;
    }

    /**
     * 架构方案中当前有效、组织属于 orgIds 或结构长编码在 longNumbers 之下的架构数据
     */
    public DynamicObject[] queryOriginStructInfoLikeStructNumOrOrgIds(String selectFields, List<String> longNumbers,
                                                                      List<Long> orgIds, long structProjectId,
                                                                      String orderBy) {
        // The org-id condition is the seed, so the result covers orgs in orgIds or rows under any
        // of the long numbers; the filter is never null here.
        QFilter orFilter = subLongNumberFilter(longNumbers, new QFilter("adminorg", "in", orgIds));
        return helper.queryOriginalArray(selectFields, new QFilter[]{currentFilter(structProjectId), orFilter}, orderBy);
    }

    /** 架构方案中当前有效的全部架构数据 */
    public DynamicObject[] queryStructInfoByStruct(String selectFields, long structProjectId, String orderBy) {
        // No org condition is added, so this returns the project's whole current structure.
        return helper.queryOriginalArray(selectFields, new QFilter[]{currentFilter(structProjectId)}, orderBy);
    }
}
