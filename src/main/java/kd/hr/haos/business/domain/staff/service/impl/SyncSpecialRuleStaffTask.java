/*
 * Background job that rebuilds the org id list and the start date from its parameters and runs the
 * headcount recomputation. On success it reports success and the changed count as custom feedback.
 * Its finally block clears each org's syncing flag whether the run succeeds or throws.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * [批量同步]员工占编信息任务：重算所给组织的员工占编信息，结束时清除组织的同步中标记，反馈 success 与改动条数
 */
public final class SyncSpecialRuleStaffTask extends AbstractTask {
    static final String PARAM_ORG_IDS = "orgids";
    static final String PARAM_START_DATE = "startdate";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Each element is converted through its text, so numeric or string ids all become Long.
        List<Long> orgIds = ((List<?>) params.get(PARAM_ORG_IDS)).stream()
                .map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        // The parameter holds epoch milliseconds, as written by the dispatcher.
        Date startDate = new Date(Long.parseLong(String.valueOf(params.get(PARAM_START_DATE))));
        SyncPersonStaffServiceImpl service = new SyncPersonStaffServiceImpl();
        try {
            int changed = service.syncSpecialRuleStaff(orgIds, startDate);
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", true);
            result.put("changed", changed);
            feedbackCustomdata(result);
        } finally {
            // Runs on failure too, so a failed run does not leave its orgs flagged; the exception
            // still propagates.
            orgIds.forEach(orgId -> service.cacheSyncIngTag(orgId, false));
        }
    }
}
