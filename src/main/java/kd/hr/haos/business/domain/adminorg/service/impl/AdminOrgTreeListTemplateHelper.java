/*
 * Supports the admin-org tree list. packageData fills the formatted value of computed columns from
 * maps the caller has already prepared. programmeSearchChangeFilter takes scheme-search conditions
 * on full name and level and turns them into boid in-conditions, by querying the entities that
 * hold those values.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * 行政组织树列表：列表单元格的取值与方案查询条件的转换。
 * 数据集合按行的组织 id 索引，历史版本树按行的 boid 索引（上级归属按上级的 boid）。
 */
public final class AdminOrgTreeListTemplateHelper {
    /** 完整名称列 */
    private static final String FULL_NAME = "fullname";
    /** 架构层级列 */
    private static final String LEVEL = "level";

    private AdminOrgTreeListTemplateHelper() {
    }

    /**
     * 按列填单元格：上级名称取上级归属，没有时取架构数据上的上级；层级取架构数据；完整名称；
     * 所属集团、所属公司、所属部门（历史版本树的所属公司取查询日期的公司版本）
     */
    public static void packageData(PackageDataEvent event, Map<Long, DynamicObject> orgGroupDataMap,
                                   Map<Long, DynamicObject> orgCompanyDataMap, Map<Long, DynamicObject> departmentDataMap,
                                   Map<Long, DynamicObject> structDataMap, Map<Long, DynamicObject> belongCompanyMap,
                                   Map<Long, DynamicObject> parentOrgMap, Map<Long, String> fullNameDataMap,
                                   OrgTreeModel orgTreeModel) {
        // Only list-column cells are handled; events from any other source return untouched.
        if (!(event.getSource() instanceof AbstractColumnDesc)) {
            return;
        }
        DynamicObject row = event.getRowData();
        // In a history tree the rows are versions, so boid is the key they share; a row without a
        // boid property falls back to its id.
        long key = orgTreeModel.isHisTree() && row.containsProperty("boid") ? row.getLong("boid") : row.getLong("id");
        DynamicObject struct = structDataMap.get(key);
        switch (((AbstractColumnDesc) event.getSource()).getFieldKey()) {
            case "parentorg.name":
                // A parent found in parentOrgMap wins. Otherwise the structure row's parent name
                // is used only when its parent id is nonzero, so root orgs get no value.
                DynamicObject parent = row.containsProperty("parentorg") ? parentOrgMap.get(row.getLong("parentorg.id")) : null;
                setName(event, parent != null ? parent.getString("name")
                        : struct != null && struct.getLong("parentorg.id") != 0L ? struct.getString("parentorg.name") : null);
                break;
            case LEVEL:
                // Without a structure row the level cell keeps its existing value.
                if (struct != null) {
                    event.setFormatValue(struct.getInt(LEVEL));
                }
                break;
            case FULL_NAME:
                setName(event, fullNameDataMap.get(key));
                break;
            case "orggroup":
                setName(event, name(orgGroupDataMap.get(key)));
                break;
            case "belongcompany.name":
                DynamicObject company = belongCompanyMap.get(key);
                // belongCompanyMap takes precedence over orgCompanyDataMap for the same key.
                setName(event, name(company != null ? company : orgCompanyDataMap.get(key)));
                break;
            case "belongdept.name":
                setName(event, name(departmentDataMap.get(key)));
                break;
            default:
                break;
        }
    }

    private static String name(DynamicObject dy) {
        return dy == null ? null : dy.getString("name");
    }

    private static void setName(PackageDataEvent event, String name) {
        // A null name leaves the cell's existing formatted value in place.
        if (name != null) {
            event.setFormatValue(name);
        }
    }

    /**
     * 方案查询中不在行政组织上的条件（完整名称、架构层级）从所给条件中移出，换成按 boid 的条件返回：
     * 完整名称取当前有效的完整名称，层级取行政组织架构中当前有效的架构数据
     */
    public static List<QFilter> programmeSearchChangeFilter(List<QFilter> qFilters) {
        List<QFilter> changed = new ArrayList<>();
        // The iterator lets matched conditions be removed from the caller's list during the loop,
        // so that list must be modifiable.
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            // Null entries have no property and stay in the list.
            String property = filter == null ? null : filter.getProperty();
            if (FULL_NAME.equals(property)) {
                changed.add(boIdFilter("haos_adminorgfullname", filter, null));
            } else if (LEVEL.equals(property)) {
                // Level conditions are also limited by ORG_STRUCT_FILTER.
                changed.add(boIdFilter("haos_adminorgstruct", filter, StructProjectConstants.ORG_STRUCT_FILTER.get()));
            } else {
                // Any other condition stays in the caller's list unchanged.
                continue;
            }
            // Only full-name and level conditions reach this removal.
            iterator.remove();
        }
        return changed;
    }

    private static QFilter boIdFilter(String entity, QFilter filter, QFilter scope) {
        // Reads only adminorg.id from the entity that holds the value, limited to time-line
        // current rows. Example: a full-name condition that matches orgs 10 and 11 becomes boid in
        // {10, 11}.
        DynamicObject[] rows = new HRBaseServiceHelper(entity).queryOriginalArray("adminorg.id", QFilterHelper.convert2Array(
                Arrays.asList(filter, scope, QFilterHelper.createTimeLineCurrentDataFilter())));
        // The set collapses orgs with several matching rows; no match gives an in-condition over
        // an empty set.
        return new QFilter("boid", "in", Arrays.stream(rows).map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet()));
    }
}
