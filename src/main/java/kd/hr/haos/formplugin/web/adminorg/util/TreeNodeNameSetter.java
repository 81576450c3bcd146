/*
 * Caches a company-name suffix per organization boid. The two before-encapsulation methods
 * batch-query a set of boids at a date. createCompanySuffix reads the cache and, on a miss,
 * queries that single boid with the last date passed in.
 */
package kd.hr.haos.formplugin.web.adminorg.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 树节点名称的公司后缀：类型标准为公司或区域的组织，名称后附其在查询日期的版本上的所属公司。
 * 封装树节点前按节点的 boid 一次查出，生成节点名称时取用；未查过的组织（如刷新的节点）取用时按最近的查询日期
 * （没有时为今天）查出
 */
public class TreeNodeNameSetter {
    /** boid → 公司后缀，查过而没有后缀的为 null */
    private final Map<Long, String> boIdVsCompanyName = new HashMap<>(16);
    /**
     * Last date passed to prepare; lazy lookups reuse it, and it may be null.
     */
    private Date date;

    /** 封装根节点前：查出根组织的公司后缀 */
    public void beforeEncapsulationNode(DynamicObject dynamicObject, Date date) {
        prepare(Collections.singletonList(boId(dynamicObject)), date);
    }

    /** 封装一层树节点前：查出这些组织的公司后缀 */
    public void beforeEncapsulationTreeMap(List<DynamicObject> dynamicObjects, Date date) {
        prepare(dynamicObjects.stream().map(TreeNodeNameSetter::boId).collect(Collectors.toList()), date);
    }

    private void prepare(List<Long> boIds, Date date) {
        // Stored before the empty check, so even an empty batch changes the date that later
        // lookups use.
        this.date = date;
        if (boIds.isEmpty()) {
            return;
        }
        // Putting null first marks each boid as queried, so a boid with no company or area version
        // is not queried again.
        boIds.forEach(boId -> boIdVsCompanyName.put(boId, null));
        DynamicObject[] versions = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).queryOriginalArray(
                "boid,belongcompany.name,adminorgtype.adminorgtypestd.id", new QFilter[]{new QFilter("boid", "in", boIds),
                    QFilterHelper.createValidHisVersionFilterByOnePoint(date == null ? HRDateTimeUtils.getNowDate() : date)});
        for (DynamicObject version : versions) {
            // Other type standards keep the null placeholder. If several versions of one boid
            // qualify, the last one read wins.
            if (AdminOrgConstants.ADMIN_ORG_TYPE_COMPANY_AND_AREA.contains(version.getLong("adminorgtype.adminorgtypestd.id"))) {
                boIdVsCompanyName.put(version.getLong("boid"), version.getString("belongcompany.name"));
            }
        }
    }

    private static long boId(DynamicObject dynamicObject) {
        // Rows without a boid property fall back to their id.
        return dynamicObject.containsProperty("boid") ? dynamicObject.getLong("boid") : dynamicObject.getLong("id");
    }

    private String companyName(long boId) {
        if (!boIdVsCompanyName.containsKey(boId)) {
            prepare(Collections.singletonList(boId), date);
        }
        return boIdVsCompanyName.get(boId);
    }

    /** 组织的公司后缀，没有时为 null */
    public String createCompanySuffix(DynamicObject dynamicObject) {
        return companyName(boId(dynamicObject));
    }

    public String createCompanySuffix(Map<String, String> nodeMap) {
        String boId = nodeMap.get("boid") != null ? nodeMap.get("boid") : nodeMap.get("id");
        // Prefers boid over id. A map with neither gives null, and a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        return boId == null ? null : companyName(Long.parseLong(boId));
    }
}
