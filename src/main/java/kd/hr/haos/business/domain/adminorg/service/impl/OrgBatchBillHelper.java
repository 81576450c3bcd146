/*
 * Provides static helpers for org batch bills. getOrgLongName climbs parent links through dated
 * structure rows from OrgStructRepository to build the path name. getBelongCompanyByAdId reads,
 * for each boid, the belonging-company name on the version valid at a date.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织批量调整单据的组织信息：组织在架构方案中的长名称、组织的所属公司
 */
public final class OrgBatchBillHelper {
    private OrgBatchBillHelper() {
    }

    /**
     * 组织在架构方案中某日的长名称：从根组织到该组织的名称，以完整名称分隔符连接；组织该日不在方案中时为空串
     */
    public static String getOrgLongName(long orgId, Date date, String structProjectId) {
        // The project id string must be numeric, or Long.parseLong throws.
        long projectId = Long.parseLong(structProjectId);
        OrgStructRepository repository = OrgStructRepository.getInstance();
        List<String> names = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        long currentId = orgId;
        // The climb stops at parent 0, at a repeated id, or at an org that is not in the project
        // on that date. Example: C under B under A collects [C, B, A], and the reverse gives "A",
        // sep, "B", sep, "C".
        while (currentId != 0L && visited.add(currentId)) {
            DynamicObject[] structDys = repository.queryOriginalOrgHisDateStructDys(projectId, date, currentId);
            // If an ancestor is missing, the name starts from the highest ancestor that was found.
            if (structDys.length == 0) {
                break;
            }
            // Only the first structure row is used when several come back.
            names.add(structDys[0].getString("adminorg.name"));
            currentId = structDys[0].getLong("parentorg.id");
        }
        Collections.reverse(names);
        return String.join(HaosOrgUnitServiceHelper.getFullNameSep(), names);
    }

    /**
     * 组织（boid）在某日有效的版本上的所属公司名称，按组织 boid 索引；该日没有有效版本的组织不在结果中
     */
    public static Map<Long, String> getBelongCompanyByAdId(Set<Long> adminOrgIds, Date date) {
        Map<Long, String> belongCompanyMap = new HashMap<>(adminOrgIds.size());
        if (adminOrgIds.isEmpty()) {
            return belongCompanyMap;
        }
        DynamicObject[] versionDys = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())
                .queryOriginalArray("boid,belongcompany.name", new QFilter[]{new QFilter("boid", "in", adminOrgIds),
                        QFilterHelper.createValidHisVersionFilterByOnePoint(date)});
        for (DynamicObject versionDy : versionDys) {
            String name = versionDy.getString("belongcompany.name");
            // A missing company is stored as "" so the boid still appears. If several versions of
            // one boid match, the last one read wins.
            belongCompanyMap.put(versionDy.getLong("boid"), name == null ? "" : name);
        }
        return belongCompanyMap;
    }
}
