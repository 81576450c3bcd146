/*
 * Writes the change log at the end of the save transaction, passing every saved data entity to
 * AdminOrgChangeLogService in one call.
 */
package kd.hr.haos.opplugin.adminorg;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;

/**
 * 保存行政组织后记变动日志（haos_adminorgchangelog）：保存的每个组织版本一条分录，消息待发送，
 * 由 AdminChangeMsgService 发出变动消息。
 */
public class AdminOrgChangeLogOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new AdminOrgChangeLogService().addLog(e.getDataEntities());
    }
}
