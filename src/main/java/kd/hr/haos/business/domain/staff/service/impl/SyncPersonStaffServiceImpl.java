/*
 * Recomputes whether each person-staff record occupies headcount under its organization's
 * exemption rule, and runs that work as a realtime background job. Both dispatch methods build one
 * job for a list of org ids. The job calls syncSpecialRuleStaff and then clears the per-org
 * "syncing" flags. Those flags live in the distributed cache region haos_staffsync, keyed by org
 * id text, where isOrgSyncIng reads them. Of the two dispatch paths, only the batch one sets the
 * flags before dispatching. getSystemParameterRule separately turns an org's special-rule JSON
 * from system parameters into a map.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.haos.business.domain.staff.service.ISyncPersonStaffService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工占编信息同步：按组织的不占编规则重算员工是否占编，以后台任务执行
 */
public final class SyncPersonStaffServiceImpl implements ISyncPersonStaffService, OrgStaffConstants {
    private static final String SYNC_CACHE_REGION = "haos_staffsync";

    @Override
    public Map<String, Object> getSystemParameterRule(Long orgId) {
        // Reads only the staffspecialrule field of the org's system-parameter row.
        DynamicObject param = new HRBaseServiceHelper("haos_sysparam").queryOriginalOne("staffspecialrule",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // A missing parameter row and a JSON text that parses to null both end in a new empty map,
        // so callers never receive null.
        Map<String, Object> rule = param == null ? null
                : JSONObject.parseObject(param.getString("staffspecialrule"), Map.class);
        return rule == null ? new HashMap<>(4) : rule;
    }

    @Override
    public boolean isOrgSyncIng(Long orgId) {
        // Only presence is tested; the stored value is never read.
        return syncCache().get(String.valueOf(orgId)) != null;
    }

    @Override
    public void cacheSyncIngTag(Long orgId, boolean syncIng) {
        if (syncIng) {
            // Clearing removes the key rather than storing false, because isOrgSyncIng treats any
            // stored value as "syncing".
            syncCache().put(String.valueOf(orgId), String.valueOf(true));
        } else {
            syncCache().remove(String.valueOf(orgId));
        }
    }

    private static DistributeSessionlessCache syncCache() {
        // Every flag method goes through this region, so a flag set here is seen by the task that
        // clears it.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(SYNC_CACHE_REGION);
    }

    @Override
    public void dispatchSyncSpecialRuleStaffTask(Long orgId, String taskName, CloseCallBack closeCallBack,
                                                 IFormView view, Date startDate) {
        dispatch(Collections.singletonList(orgId), taskName, closeCallBack, view, startDate);
    }

    @Override
    public void batchDispatchSyncSpecialRuleStaffTaskStaffScope(List<Long> staffIds, String taskName,
                                                                CloseCallBack closeCallBack, IFormView view,
                                                                Date startDate) {
        // Each staff record maps to its org, and distinct keeps each org once; staff 1 and 2 in
        // org 10 plus staff 3 in org 20 give [10, 20].
        List<Long> orgIds = Arrays.stream(StaffRepository.getInstance().queryStaffByIdList(staffIds))
                .map(staff -> staff.getLong("org.id")).distinct().collect(Collectors.toList());
        // Flags are set before dispatch, so isOrgSyncIng reports true from here until the task's
        // finally block removes them.
        orgIds.forEach(orgId -> cacheSyncIngTag(orgId, true));
        dispatch(orgIds, taskName, closeCallBack, view, startDate);
    }

    private void dispatch(List<Long> orgIds, String taskName, CloseCallBack closeCallBack, IFormView view,
                          Date startDate) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("haos");
        jobInfo.setName(taskName);
        jobInfo.setJobType(JobType.REALTIME);
        // The task class and the two parameter keys must match what
        // SyncSpecialRuleStaffTask.execute reads.
        jobInfo.setTaskClassname(SyncSpecialRuleStaffTask.class.getName());
        Map<String, Object> params = new HashMap<>(4);
        params.put(SyncSpecialRuleStaffTask.PARAM_ORG_IDS, new ArrayList<>(orgIds));
        // The date travels as epoch milliseconds, and the task rebuilds it from them; a null
        // startDate throws NullPointerException here before any job is dispatched.
        params.put(SyncSpecialRuleStaffTask.PARAM_START_DATE, startDate.getTime());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(taskName);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Opens the job progress form on the given view, and closeCallBack is attached to it.
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 按各组织当前的不占编规则，重算其自 startDate 起仍有效的员工占编信息：满足规则的不占编，其余占编
     *
     * @return 改动的条数
     */
    public int syncSpecialRuleStaff(List<Long> orgIds, Date startDate) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PERSON_STAFF_ENTITY);
        List<DynamicObject> changed = new ArrayList<>();
        for (Long orgId : orgIds) {
            // Scope is the org's records still valid on or after startDate; records that ended
            // earlier are never touched.
            QFilter scope = new QFilter("org", "=", orgId).and(new QFilter("enddate", ">=", startDate));
            // The rule is filter expression text; with no rule the exempt set is empty and every
            // record in scope ends up occupying.
            String rule = StaffProjectServiceImpl.getOrgRule(orgId);
            Set<Object> exempt = rule == null ? Collections.emptySet()
                    : Arrays.stream(helper.query("id", new QFilter[]{scope, QFilter.of(rule)}))
                    .map(DynamicObject::getPkValue).collect(Collectors.toSet());
            for (DynamicObject row : helper.query("id,occupy", new QFilter[]{scope})) {
                // Example: if the rule matches only record 5, then record 5 with occupy true
                // becomes false, record 6 with occupy false becomes true, and record 7 with occupy
                // true stays as it is.
                boolean occupy = !exempt.contains(row.getPkValue());
                // Only records whose flag actually flips are collected, so the returned count is
                // the number of changes.
                if (row.getBoolean("occupy") != occupy) {
                    row.set("occupy", occupy);
                    changed.add(row);
                }
            }
        }
        // One update runs after all orgs are processed, so an exception while querying any org
        // leaves every record unwritten.
        helper.update(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }
}
