/*
 * For each cancel document, loads the selected charge persons through the domain service. Each one
 * gets the document's cancel date and a status chosen against its own effdt. The persons are then
 * saved, and the cancellation is logged with the same date.
 */
package kd.hr.haos.opplugin.chargeperson;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonDomainServiceImpl;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

/**
 * 取消负责人：操作参数 selectIds 所列的负责人以取消页面的取消日期为失效日期，数据状态为已失效（列表据此
 * 判断已取消）；取消日期早于生效日期的，如页面确认所言，视为在本部门中从未生效过，数据作废。
 * 记一条“取消负责人”的调动日志。
 */
public class ChargePersonCancelOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            Date cancelDate = data.getDate("leffdt");
            DynamicObject[] chargePersons = new ChargePersonDomainServiceImpl().loadSelected(
                    getOption().getVariableValue("selectIds", null), data);
            for (DynamicObject chargePerson : chargePersons) {
                chargePerson.set("leffdt", cancelDate);
                // Because before is strict, a cancel date equal to effdt gives expired; only a
                // date strictly earlier than effdt gives discarded.
                chargePerson.set("datastatus", cancelDate.before(chargePerson.getDate("effdt"))
                        ? HisModelDataStatusEnum.DISCARDED.getStatus() : HisModelDataStatusEnum.EXPIRED.getStatus());
            }
            new HRBaseServiceHelper("haos_chargeperson").update(chargePersons);
            // One log call covers all persons selected in this document.
            new ChargePersonLogService().saveLogs(ChargePersonLogService.CANCEL, cancelDate, Arrays.asList(chargePersons));
        }
    }
}
