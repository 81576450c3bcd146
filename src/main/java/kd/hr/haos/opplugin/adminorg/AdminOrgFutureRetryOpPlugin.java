/*
 * Runs inside the operation transaction. It loads the selected versions by id and checks each
 * one's start date against today. Versions that are due are applied, and all matching change-log
 * entries are rewritten in one batch at the end. Applying a version expires the other effecting
 * non-current versions of the same organisation, marks this version effecting, and copies its
 * scalar fields onto the current record.
 */
package kd.hr.haos.opplugin.adminorg;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 未生效行政组织重试（future_retry）：生效日期已到的版本生效，其值成为当前数据，原生效中的版本置为已失效；
 * 未到的清除变动日志分录的失败，重新待生效
 */
public class AdminOrgFutureRetryOpPlugin extends AbstractOperationServicePlugIn {
    /** 生效时不从版本带到当前数据的字段 */
    private static final List<String> KEEP_FIELDS = Arrays.asList("id", "iscurrentversion", "datastatus");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // The selected rows' primary keys are version ids, used both to load the versions and to
        // find their log entries.
        List<Long> vids = Arrays.stream(e.getDataEntities()).map(dy -> (Long) dy.getPkValue()).collect(Collectors.toList());
        AdminOrgChangeLogService logService = new AdminOrgChangeLogService();
        Map<Long, DynamicObject> entryMap = logService.getChangeLogMapByVids(vids);
        for (DynamicObject version : helper.loadDynamicObjectArray(vids.toArray())) {
            String entryStatus = "待生效";
            // Versions whose start date is not after today take effect now; later ones stay
            // pending.
            if (!HRDateTimeUtils.dayAfter(version.getDate("bsed"), HRDateTimeUtils.getNowDate())) {
                takeEffect(helper, version);
                entryStatus = "已生效";
            }
            DynamicObject entry = entryMap.get((Long) version.getPkValue());
            // A version with no log entry is still applied; only the log update is skipped for it.
            if (entry != null) {
                entry.set("entrydatastatus", entryStatus);
                // The error message is cleared in both outcomes, so a retried entry no longer
                // shows its earlier failure.
                entry.set("errormsg", "");
            }
        }
        // All entries are written once after the loop, including those of versions that stayed
        // pending.
        logService.updateLogsOfEntries(entryMap.values());
    }

    private void takeEffect(HRBaseServiceHelper helper, DynamicObject version) {
        long boId = version.getLong("boid");
        // The iscurrentversion = 0 condition keeps the current record itself out of the set being
        // expired.
        DynamicObject[] effectings = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boId),
                new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus())});
        for (DynamicObject effecting : effectings) {
            effecting.set("datastatus", HisModelDataStatusEnum.EXPIRED.getStatus());
        }
        version.set("datastatus", HisModelDataStatusEnum.EFFECTING.getStatus());
        // 当前版本的 id 即 boid
        DynamicObject current = helper.loadDynamicObject(boId);
        for (IDataEntityProperty property : version.getDynamicObjectType().getProperties()) {
            Object value = version.get(property);
            // Skips id, iscurrentversion and datastatus so the current record keeps its identity
            // and status, and skips entry collections, which are not copied.
            if (!KEEP_FIELDS.contains(property.getName()) && !(value instanceof DynamicObjectCollection)) {
                current.set(property.getName(), value);
            }
        }
        // Expired versions are saved first, then the newly effecting version together with the
        // current record.
        helper.update(effectings);
        helper.update(new DynamicObject[]{version, current});
    }
}
