/*
 * Creates and deletes no-occupy rule policies for each organization. A new policy is saved only
 * after its rule text runs without error against that organization's person-staff rows.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.staff.service.IStaffProjectService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制项目服务：不占编规则策略的新增与删除
 */
public final class StaffProjectServiceImpl implements IStaffProjectService, OrgStaffConstants {
    private static final Log LOG = LogFactory.getLog(StaffProjectServiceImpl.class);

    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper(STAFF_POLICY_ENTITY);

    @Override
    public Long addPolicy(Map<String, Object> ruleMap) {
        // The org value goes through its string form, so a Long or a numeric string is accepted. A
        // missing key gives 0, and the policy is refused.
        long orgId = Long.parseLong(String.valueOf(ruleMap.getOrDefault("org", 0L)));
        String rule = String.valueOf(ruleMap.getOrDefault("rule", "")).trim();
        // The cheap checks run first, so the database test in isUsableRule is skipped for a
        // missing org or an empty rule.
        if (orgId == 0L || rule.isEmpty() || !isUsableRule(orgId, rule)) {
            return 0L;
        }
        DynamicObject policy = policyHelper.generateEmptyDynamicObject();
        policy.set("org", orgId);
        policy.set("rule", rule);
        return (Long) policyHelper.saveOne(policy);
    }

    @Override
    public void delPolicy(Long policyId) {
        // Both null and 0, the value addPolicy returns on refusal, are ignored.
        if (policyId != null && policyId != 0L) {
            policyHelper.deleteOne(policyId);
        }
    }

    /** 组织当前的不占编规则条件，无策略时为 null */
    public static String getOrgRule(long orgId) {
        DynamicObject policy = new HRBaseServiceHelper(STAFF_POLICY_ENTITY).queryOriginalOne("rule",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return policy == null ? null : policy.getString("rule");
    }

    /** 规则条件须能在该组织的占编信息上求值 */
    private static boolean isUsableRule(long orgId, String rule) {
        try {
            // Only whether the exists query throws matters. Its true or false answer is discarded,
            // so a valid rule that matches no rows still passes.
            new HRBaseServiceHelper(PERSON_STAFF_ENTITY).isExists(
                    new QFilter[]{new QFilter("org", "=", orgId), QFilter.of(rule)});
            return true;
        } catch (RuntimeException e) {
            LOG.warn("unusable staff rule of org {}: {} ({})", orgId, rule, e.getMessage());
            return false;
        }
    }
}
