/*
 * After the base provider loads a page, fills three caller-owned maps, keyed by row id, with each
 * organization's company, department and group. Each row's organization is loaded by id. The group
 * is found by walking current parent versions by boid until one has the group type standard. The
 * maps are only added to, never cleared, so entries from earlier pages remain.
 */
package kd.hr.haos.formplugin.web.adminorg.template;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

/**
 * 行政组织展示列表的数据提供：取出一页后，按行的 id 记下组织的所属集团、所属公司与所属部门。
 * 所属集团为沿上级组织向上（含自身）第一个类型标准为集团的组织（当前版本）
 */
public class AdminOrgInitDataListDataProvider extends HRExactMatchBasedataListDataProvider {
    private final Map<Long, DynamicObject> orgGroupDataMap;
    private final Map<Long, DynamicObject> orgCompanyDataMap;
    private final Map<Long, DynamicObject> departmentDataMap;
    /**
     * Helper for the administrative organization entity, shared by row loading and the parent
     * walk.
     */
    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    public AdminOrgInitDataListDataProvider(Map<Long, DynamicObject> orgGroupDataMap,
                                            Map<Long, DynamicObject> orgCompanyDataMap, Map<Long, DynamicObject> departmentDataMap) {
        this.orgGroupDataMap = orgGroupDataMap;
        this.orgCompanyDataMap = orgCompanyDataMap;
        this.departmentDataMap = departmentDataMap;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            DynamicObject org = orgHelper.loadDynamicObject(id);
            // A row whose organization cannot be loaded leaves all three maps untouched for that
            // id.
            if (org == null) {
                continue;
            }
            putIfPresent(orgCompanyDataMap, id, org.getDynamicObject("belongcompany"));
            putIfPresent(departmentDataMap, id, org.getDynamicObject("belongdept"));
            putIfPresent(orgGroupDataMap, id, findGroup(org));
        }
        return rows;
    }

    private DynamicObject findGroup(DynamicObject org) {
        Set<Long> visited = new HashSet<>();
        DynamicObject current = org;
        // The boid set stops the walk if parent links loop back, so the loop always ends.
        while (current != null && visited.add(current.getLong("boid"))) {
            if (AdminOrgConstants.ADMIN_ORG_TYPE_STD_GROUP.equals(current.getLong("adminorgtype.adminorgtypestd.id"))) {
                return current;
            }
            // A parent id of 0 means there is no parent, which ends the walk with null.
            long parentId = current.getLong("parentorg.id");
            current = parentId == 0L ? null : orgHelper.loadDynamicObject(new QFilter[]{new QFilter("boid", "=", parentId),
                    QFilterHelper.createIsCurrentDataFilter()});
        }
        return null;
    }

    private static void putIfPresent(Map<Long, DynamicObject> map, long id, DynamicObject value) {
        // Null values are skipped, so an earlier entry for the same id stays.
        if (value != null) {
            map.put(id, value);
        }
    }
}
