/*
 * Drives the form for entering a new root administrative org. On bind it presets the change scene
 * and sort index and then marks the model unchanged. Before a save it forces an index change
 * event. After a successful save it sets a success flag in the page cache and closes the form.
 * beforeClosed reads that flag and returns true to the parent, which the pop-up plugin waits for.
 */
package kd.hr.haos.formplugin.web.adminorg.rootorg;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;

/**
 * 业务活动-根行政组织初始化
 */
public class RootAdminOrgAddEditPlugin extends AbstractFormPlugin {
    /** 根行政组织初始化是否成功 */
    private static final String saveRootSuccess = "saveRootSuccess";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 变动场景
        this.getModel().setValue("changescene", AdminOrgDetailConstants.ID_CHANGESCENE_ADD);
        // 排序号默认值为1
        this.getModel().setValue("index", 1);
        // 设置单据未修改
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 是否初始化成功，成功则返回数据给上级界面
        String success = this.getPageCache().get(saveRootSuccess);
        // The flag is set only after a successful save, so closing without saving returns no data
        // to the parent.
        if ("true".equals(success)) {
            this.getView().returnDataToParent(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 保存前触发排序号修改
        if ("save".equals(formOperate.getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 排序号是数字1，则设为空后赋值1，触发排序号修改
            if (1 == dataEntity.getInt("index")) {
                // Setting null first makes the next assignment a real change, so index-change
                // handlers fire even when the index already holds 1; assigning 1 directly would
                // change nothing.
                this.getModel().setValue("index", null);
                this.getModel().setValue("index", 1);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 保存根行政组织成功
        if ("save".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // The flag must be stored before close is invoked, because beforeClosed reads it
            // during that close.
            this.getPageCache().put(saveRootSuccess, "true");
            this.getView().invokeOperation("close");
        }
    }
}
