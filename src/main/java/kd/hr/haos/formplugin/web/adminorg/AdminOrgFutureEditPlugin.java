/*
 * Edits an administrative organization record that is not yet in effect, from the future-data list
 * or from an enable/disable flow. For enable or disable, binding locks every field, entry grid and
 * toolbar item except change scene, reason, description and bsed. After binding, it sets status,
 * copies scene and reason from the change-log entry whose after-version id is this record's id,
 * and shows one save button chosen by the scene's change type. Before any modify or save operation
 * it reloads the stored data status and cancels unless the record is still to-be-effective. After
 * a successful operation, modify opens the matching modify page, while a save opens a view page,
 * refreshes the parent future list and closes.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 行政组织详细信息-未生效数据编辑页
 */
public final class AdminOrgFutureEditPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String operation = (String) this.getView().getFormShowParameter().getCustomParam("adminorg_operation");
        if (operation == null) {
            // Without an operation parameter nothing is locked, and the page is fully editable.
            return;
        }

        switch (operation) {
            case "disableorg":
            case "enableorg": {
                // 启用/停用时，将平铺字段都设为不可修改
                Map<String, IDataEntityProperty> mulDetailAllFields = MetadataServiceHelper.getDataEntityType("haos_adminorgdetailfuture").getAllFields();
                mulDetailAllFields.values().forEach(property -> this.getView().setEnable(false, property.getName()));
                // 工具栏按钮设置为不可见，分录控件设置为不可修改
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("haos_adminorgdetailfuture", MetaCategory.Form), MetaCategory.Form);
                formMeta.getItems().forEach(controlAp -> {
                    if (controlAp instanceof AdvConBarItemAp) {
                        this.getView().setVisible(false, controlAp.getKey());
                    } else if (controlAp instanceof EntryAp) {
                        this.getView().setEnable(false, controlAp.getKey());
                    }
                });
                // This must follow the blanket disable above, because it re-enables the only
                // fields left editable in an enable or disable flow.
                this.getView().setEnable(true, "changescene", "changereason", "changedescription", "bsed");
                this.getView().setVisible(true, "status_info");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Status is set to "C" on every bind, whatever the stored value.
        this.getModel().setValue("status", "C");

        // 初始化变更场景、变更原因
        DynamicObject adminOrgLogEntry = new AdminOrgChangeLogService().getAdminOrgLogEntryByAfterVid(this.getModel().getDataEntity().getLong("id"));
        if (adminOrgLogEntry != null) {
            this.getModel().setValue("changescene", adminOrgLogEntry.get("changescene"));
            this.getModel().setValue("changereason", adminOrgLogEntry.get("changereason"));
            this.getModel().setDataChanged(false);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 按钮默认隐藏
        this.getView().setVisible(Boolean.FALSE, "future_save_add", "future_save_enable",
                "future_save_disable", "future_save_change");
        // Default for view status: modify and close buttons visible, every save button hidden.
        this.getView().setVisible(Boolean.TRUE, "future_modify", "bar_close");
        // 非查看态时，根据已选择的变更场景决定哪些按钮可见
        if (!OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
            // In any other status the modify and close buttons give way to a single save button.
            this.getView().setVisible(Boolean.FALSE, "future_modify", "bar_close");
            DynamicObject changeScene = this.getModel().getDataEntity().getDynamicObject("changescene");
            // Without a scene, no save button becomes visible.
            if (changeScene == null) {
                return;
            }
            long changeTypeId = changeScene.getLong("orgchangetype.id");
            String operation = "";
            // Add maps to future_save_add, parent or info change to future_save_change, disable to
            // future_save_disable, and enable to future_save_enable; other types leave the key
            // empty.
            if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ADD)) {
                operation = "future_save_add";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_PARENT)) {
                operation = "future_save_change";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_INFO)) {
                operation = "future_save_change";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_DISABLE)) {
                operation = "future_save_disable";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ENABLE)) {
                operation = "future_save_enable";
            }
            this.getView().setVisible(Boolean.TRUE, operation);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        List<String> operationKeys = Arrays.asList("future_modify", "future_save_add",
                "future_save_change", "future_save_disable", "future_save_enable");

        if (operationKeys.contains(opKey)) {
            // 查询数据状态
            long id = this.getModel().getDataEntity().getLong("id");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
            DynamicObject dyn = hrBaseServiceHelper.loadOne("datastatus", id);

            // A missing record, or any status other than TO_BE_EFFECT, shows a "refresh and retry"
            // tip and cancels the operation.
            if (dyn == null || !HRStringUtils.equals(dyn.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())) {
                String msg = ResManager.loadKDString("数据状态已更新，请刷新后再试。",
                        "AdminOrgFutureEditPlugin_1", "hrmp-haos-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();

        // 操作成功才继续处理
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        if (HRStringUtils.equals(opKey, "future_modify")) {
            // 根据变更场景的变更类型打开对应的修改页面
            DynamicObject changeScene = this.getModel().getDataEntity().getDynamicObject("changescene");
            // When the model has no scene, the one on the change-log entry for this version is
            // used instead.
            if (changeScene == null) {
                AdminOrgChangeLogService adminOrgChangeLogService = new AdminOrgChangeLogService();
                DynamicObject adminOrgLogEntry = adminOrgChangeLogService.getAdminOrgLogEntryByAfterVid(this.getModel().getDataEntity().getLong("id"));
                if (adminOrgLogEntry != null) {
                    changeScene = adminOrgLogEntry.getDynamicObject("changescene");
                }
            }
            if (changeScene == null) {
                return;
            }
            long changeTypeId = changeScene.getLong("orgchangetype.id");
            String operation = "";
            // The change type picks the operation key passed to the modify page: addnew,
            // parentchg, infochg, disableorg or enableorg.
            if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ADD)) {
                operation = "addnew";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_PARENT)) {
                operation = "parentchg";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_INFO)) {
                operation = "infochg";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_DISABLE)) {
                operation = "disableorg";
            } else if (HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ENABLE)) {
                operation = "enableorg";
            }
            // An unmapped change type opens nothing and leaves this page open.
            if (HRStringUtils.isNotEmpty(operation)) {
                AdminOrgDetailHelper adminOrgDetailHelper = new AdminOrgDetailHelper();
                adminOrgDetailHelper.showFutureModifyPage(this, this.getModel().getDataEntity(), operation, changeTypeId);
                // This page closes only after the modify page has been requested.
                this.getView().close();
            }
        } else if (Arrays.asList("future_save_add", "future_save_enable", "future_save_disable", "future_save_change").contains(opKey)) {
            // 保存数据后关闭编辑态
            this.getView().getModel().setDataChanged(false);
            String opDescription = ResManager.loadKDString("保存成功。",
                    "AdminOrgFutureEditPlugin_0", "hrmp-haos-formplugin", new Object[0]);
            // When dayAfter reports bsed later than now, the record is still future and is shown
            // by its own id; otherwise the live organization is shown by boid. For example, a bsed
            // of tomorrow opens the future view page.
            if (HRDateTimeUtils.dayAfter(this.getModel().getDataEntity().getDate("bsed"), new Date())) {
                // 查看当前未生效行政组织
                AdminOrgDetailHelper adminOrgDetailHelper = new AdminOrgDetailHelper();
                adminOrgDetailHelper.showFutureViewPage(this, this.getModel().getDataEntity().getLong("id"), this.getModel().getDataEntity().getString("name"), opDescription);
            } else {
                // 查看行政组织
                AdminOrgDetailHelper adminOrgDetailHelper = new AdminOrgDetailHelper();
                adminOrgDetailHelper.showAdminOrgViewPage(this, this.getModel().getDataEntity().getLong("boid"), this.getModel().getDataEntity().getString("name"), opDescription);
            }
            // 刷新未生效行政组织列表
            IFormView parentView = this.getView().getParentView();
            if (parentView instanceof IListView) {
                IListView listView = (IListView) parentView;
                // The refresh runs only when the parent list shows "haos_adminorgdetailfuture"
                // records, and sendFormAction pushes it to the parent's client.
                if (HRStringUtils.equals(((ListView) this.getView().getParentView()).getBillFormId(), "haos_adminorgdetailfuture")) {
                    listView.invokeOperation("refresh");
                    getView().sendFormAction(parentView);
                }
            }
            // 关闭编辑态
            this.getView().close();
        }
    }
}
