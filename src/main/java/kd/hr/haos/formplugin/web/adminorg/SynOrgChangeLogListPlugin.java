/*
 * Handles the "retry" operation of the organisation change sync log list and lets other operation
 * keys pass unchanged. Retry requires exactly one selected row. It loads that log and refuses when
 * synstatus is "1", which is reported as already executed successfully. Otherwise it calls
 * retryByLog and shows a tip that depends on the boolean result.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.hr.haos.business.domain.common.service.impl.SynOrgChangeToOtherDomainUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description 组织变更同步日志列表
 */
public final class SynOrgChangeLogListPlugin extends HRDataBaseList implements ClickListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("retry".equals(operateKey)) {
            ListView listView = (ListView) getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Each selected row's primary key is cast to Long.
            List<Long> idList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            //弹出框
            if (idList.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("未选择数据", "SynOrgChangeLogListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
                return;
            }
            if (idList.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择1条数据。", "SynOrgChangeLogListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                return;
            }
            DynamicObject synOrgLogObj = SynOrgChangeToOtherDomainUtil.querySynOrgChangeLog(idList.get(0));
            // The status is compared as the string "1". Any other value, including failure states,
            // allows a retry.
            if (synOrgLogObj.get("synstatus").equals("1")) {
                getView().showTipNotification(ResManager.loadKDString("已执行成功，不可重复执行。", "SynOrgChangeLogListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
                return;
            }
            boolean isSuccess = SynOrgChangeToOtherDomainUtil.retryByLog(synOrgLogObj);
            // Both outcomes report that the service was called. A false result means the call ran
            // but the execution reported errors.
            if (isSuccess) {
                getView().showTipNotification(ResManager.loadKDString("服务调取成功", "SynOrgChangeLogListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("服务调取成功，执行结果存在错误。", "SynOrgChangeLogListPlugin_4", "hrmp-haos-formplugin", new Object[0]));
            }
        }
    }
}
