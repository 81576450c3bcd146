/*
 * Singleton query repository over the admin-org entity that returns raw rows by ids, by parent
 * ids, by name or number text, or by a single parent. The paged methods add their own condition to
 * a copy of the caller's filters through with. loadAdminOrg then reads every matching row and
 * slices one page out in memory.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织（haos_adminorgdetail）的查询，含按页读取：pageIndex 从 0 起，pageSize 为每页条数
 */
public final class HRAdOrgRepository {
    private static final HRAdOrgRepository INSTANCE = new HRAdOrgRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    private HRAdOrgRepository() {
    }

    public static HRAdOrgRepository getInstance() {
        return INSTANCE;
    }

    /** 新的空行政组织数据包，所给字段都在其中 */
    public DynamicObject genEmptyDy(List<String> fields) {
        return helper.generateEmptyDynamicObject();
    }

    public DynamicObject queryOriginalOneByPk(String selectFields, long pk) {
        return helper.queryOriginalOne(selectFields, pk);
    }

    public DynamicObject[] queryOriginalByPks(String selectFields, Collection<Long> pks) {
        return helper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    /** 上级组织属于 parentIds 的组织 */
    public DynamicObject[] queryOriginalAdminOrgByParent(String selectFields, Collection<Long> parentIds, List<QFilter> filters) {
        return helper.queryOriginalArray(selectFields, with(filters, new QFilter("parentorg", "in", parentIds)));
    }

    /** 名称或编码包含所给文字的组织，按排序码排序的一页 */
    public DynamicObject[] loadQueryEntityByNameOrNumberOrderBySortCode(String selectFields, String text, List<QFilter> filters,
                                                                       int pageIndex, int pageSize) {
        // The text goes into both like patterns, so a substring of either the name or the number
        // matches.
        QFilter textFilter = new QFilter("name", "like", "%" + text + "%").or(new QFilter("number", "like", "%" + text + "%"));
        return loadAdminOrg(selectFields, Arrays.asList(with(filters, textFilter)), "sortcode", pageIndex, pageSize);
    }

    /** 上级组织为 parentBoId 的组织的一页 */
    public DynamicObject[] loadAdminOrgByOneLevel(String selectFields, long parentBoId, List<QFilter> filters, String orderBy,
                                                  int pageIndex, int pageSize) {
        return loadAdminOrg(selectFields, Arrays.asList(with(filters, new QFilter("parentorg", "=", parentBoId))), orderBy,
                pageIndex, pageSize);
    }

    public DynamicObject[] loadAdminOrg(String selectFields, List<QFilter> filters, String orderBy, int pageIndex, int pageSize) {
        // Every matching row is loaded before the page is cut out.
        DynamicObject[] all = helper.queryOriginalArray(selectFields, QFilterHelper.convert2Array(filters), orderBy);
        // Example: 23 rows and pageSize 10. Page 2 runs from 20 to min(23, 30) = 23, giving 3
        // rows; page 3 starts at 23 and is empty. The min calls keep copyOfRange inside the array.
        int from = Math.min(all.length, pageIndex * pageSize);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    private static QFilter[] with(List<QFilter> filters, QFilter filter) {
        // Copying leaves the caller's filter list unchanged.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(filter);
        return QFilterHelper.convert2Array(all);
    }
}
