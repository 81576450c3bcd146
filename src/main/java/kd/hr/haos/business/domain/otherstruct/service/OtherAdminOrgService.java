/*
 * Reads other-organization rows, their structure rows and structure records through three fixed
 * entity helpers. Organization lookups by business id or by number add the current-version filter.
 * Structure-row lookups add the timeline current-data filter instead. The single-id methods go
 * through the multi-id query and take its first row.
 */
package kd.hr.haos.business.domain.otherstruct.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 其他组织（haos_othadminorg，历史模型，otclassify 为架构类型）及其架构数据（haos_adminorgstruct）服务
 */
public class OtherAdminOrgService {
    private static final HRBaseServiceHelper ORG = new HRBaseServiceHelper("haos_othadminorg");
    private static final HRBaseServiceHelper ORG_STRUCT = new HRBaseServiceHelper("haos_adminorgstruct");
    private static final HRBaseServiceHelper STRUCTURE = new HRBaseServiceHelper("haos_structure");

    /** 组织（业务id）的当前版本，没有时为 null */
    public DynamicObject getOtherAdminOrgDataById(Long id) {
        DynamicObject[] orgs = getOtherAdminOrgDataMoreById(java.util.Collections.singletonList(id));
        // An id with no current version gives an empty array, which becomes null here, so callers
        // must check for null.
        return orgs.length == 0 ? null : orgs[0];
    }

    public DynamicObject getOtherAdminOrgData(Object id) {
        // The id is passed through its string form, so a Long or a numeric string both work; any
        // other text makes Long.valueOf throw NumberFormatException.
        return getOtherAdminOrgDataById(Long.valueOf(String.valueOf(id)));
    }

    /** 多个组织（业务id）的当前版本 */
    public DynamicObject[] getOtherAdminOrgDataMoreById(Collection<Long> ids) {
        return ORG.query("", new QFilter[]{new QFilter("boid", "in", ids), QFilterHelper.createIsCurrentDataFilter()});
    }

    /** 架构类型下编码为所给编码之一的组织当前版本 */
    public DynamicObjectCollection getOtherAdminOrgDataCollectionByNumber(Long structTypeId, Collection<String> numbers,
                                                                          String selectFields) {
        return ORG.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("otclassify", "=", structTypeId),
                new QFilter("number", "in", numbers), QFilterHelper.createIsCurrentDataFilter()});
    }

    /** 架构类型当前有效的根组织架构数据，没有时为 null */
    public DynamicObject getAdminOrgRootNumber(Long structTypeId, String selectFields) {
        // The structure type is matched through the structure row's adminorg, so the condition
        // sits on the organization side of the join.
        return ORG_STRUCT.queryOriginalOne(selectFields, new QFilter[]{new QFilter("adminorg.otclassify", "=", structTypeId),
                new QFilter("isroot", "=", "1"), QFilterHelper.createTimeLineCurrentDataFilter()});
    }

    /** 组织当前有效的架构数据，没有时为 null */
    public DynamicObject getAdminOrgStructData(long orgId, String selectFields) {
        return ORG_STRUCT.queryOriginalOne(selectFields, new QFilter[]{new QFilter("adminorg", "=", orgId),
                QFilterHelper.createTimeLineCurrentDataFilter()});
    }

    /** 架构（haos_structure） */
    public DynamicObject[] getStructureData(Collection<Long> ids, String selectFields) {
        // No current-version or timeline filter is applied here, so every structure record with
        // one of the ids comes back.
        return STRUCTURE.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
