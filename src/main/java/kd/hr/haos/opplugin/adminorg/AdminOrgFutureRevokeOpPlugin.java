/*
 * Marks each selected version discarded and saves them. It then detaches each version's change-log
 * entry from the parent log's entryentity and hands the entries to the log service for saving.
 */
package kd.hr.haos.opplugin.adminorg;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

/**
 * 未生效行政组织撤销（future_revoke）：待生效版本置为已废弃，并从变动日志中删去其分录，二者都不再列入未生效列表
 */
public class AdminOrgFutureRevokeOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        List<Long> vids = Arrays.stream(e.getDataEntities()).map(dy -> (Long) dy.getPkValue()).collect(Collectors.toList());
        DynamicObject[] versions = helper.loadDynamicObjectArray(vids.toArray());
        for (DynamicObject version : versions) {
            version.set("datastatus", HisModelDataStatusEnum.DISCARDED.getStatus());
        }
        helper.update(versions);
        AdminOrgChangeLogService logService = new AdminOrgChangeLogService();
        // Versions with no log entry are still discarded; they simply have no entry to remove.
        Collection<DynamicObject> entries = logService.getChangeLogMapByVids(vids).values();
        for (DynamicObject entry : entries) {
            ((DynamicObject) entry.getParent()).getDynamicObjectCollection("entryentity").remove(entry);
        }
        // The entries are already detached here; they are passed as the link to the logs that must
        // be saved.
        logService.updateLogsOfEntries(entries);
    }
}
