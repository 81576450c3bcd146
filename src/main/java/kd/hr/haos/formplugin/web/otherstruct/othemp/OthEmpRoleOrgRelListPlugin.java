/*
 * Runs a list of records linking employees in other roles to administrative orgs. Clicking the
 * edit toolbar item is allowed only for at most one selected row and only with a permission check.
 * The remove operation is stopped and replaced by a confirmation dialog. The actual removal runs
 * from the dialog callback, which then refreshes the list. The list also sorts rows, passes struct
 * project parameters to the admin org filter lookup, and closes a parent struct type tab when it
 * closes.
 */
package kd.hr.haos.formplugin.web.otherstruct.othemp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/***
 * 其他角色行政组织对应员工列表插件
 */
public final class OthEmpRoleOrgRelListPlugin extends HRDataBaseList implements ItemClickListener, OthStructConstants {

    public static final String TBLEDIT = "tbledit";
    /**
     * Used as the operation key, the confirmation callback id and the operation run locally, so
     * all three must stay in step.
     */
    public static final String REMOVE = "remove";
    public static final String MODIFY = "modify";

    public OthEmpRoleOrgRelListPlugin() {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if (itemKey.equals(TBLEDIT)) {
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Only more than one row is blocked here; zero or one row goes on to the permission
            // check.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行变更", "OthEmpRoleOrgRelListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            IListView listView = (IListView) getView();
            String appId = listView.getFormShowParameter().getAppId();
            String billFormId = listView.getBillFormId();
            // Checks the current user against this list's app and bill form with a fixed
            // permission item id.
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, billFormId, "4715a0df000000ac");
            //权限点无相关权限
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
            // The display name is only used to build the error message below.
            String displayName = dataEntityType.getDisplayName().getLocaleValue();
            if (!hasPermission) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。", "OthEmpRoleOrgRelListPlugin_4", "hrmp-haos-formplugin", new Object[0]), displayName));
                // Cancelling the click keeps the edit from opening.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (REMOVE.equals(operateKey)) {
            // The original operation is always cancelled, so removal happens only through
            // confirmCallBack after the dialog closes; without this, rows would be removed with no
            // confirmation.
            args.setCancel(true);
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            final ConfirmCallBackListener listener = new ConfirmCallBackListener(REMOVE, this);
            final String msg = ResManager.loadKDString("你已选中%s条记录，移除后将不可恢复，是否继续？", "OthEmpRoleOrgRelListPlugin_2", "hrmp-haos-formplugin", selectedRows
                .size());
            // The listener sends the dialog close to confirmCallBack with REMOVE as its callback
            // id.
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, listener);
        }

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // 获取确认框传递的回调key，根据key判断是哪个提示的回调
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, REMOVE)) {
            // Only a Yes result goes on; any other result ends without removing anything.
            if (messageBoxClosedEvent.getResult().getValue() != MessageBoxResult.Yes.getValue()) {
                return;
            }
            // The selection is read again when the dialog closes rather than carried over from
            // beforeDoOperation.
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Runs remove on the haos_othemproleorgrel entity for every selected primary key,
            // without going back through beforeDoOperation.
            OperationResult operationResult =
                new OperationServiceImpl().localInvokeOperation(REMOVE, "haos_othemproleorgrel", primaryKeyValues, OperateOption.create());
            // A null result shows no message and does no refresh.
            if (null != operationResult && operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("移除成功", "OthEmpRoleOrgRelListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
                // The refresh makes the removed rows disappear from the list.
                this.getView().invokeOperation("refresh");
            } else if (null != operationResult && !operationResult.isSuccess()) {
                this.getView().showOperationResult(operationResult);
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        // Only the admin org filter field gets the struct project parameters; other fields keep
        // the default lookup.
        if (StringUtils.equals(name, "adminorg.id")) {
            // Both values are copied from this list's own custom params, so they are null when the
            // opener did not supply them.
            Map<String, Object> customParams = new HashMap<>(2);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            customParams.put("struct_project_ids", formShowParameter.getCustomParam("struct_project_ids"));
            customParams.put("struct_project_classify_id", formShowParameter.getCustomParam("struct_project_classify_id"));
            args.setCustomParams(customParams);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        // The parent is closed only when this list is shown inside haos_structtypetab.
        if (parentView != null && "haos_structtypetab".equals(parentView.getEntityId())) {
            parentView.invokeOperation("close");
            // Sends the parent's queued close action through this view so it takes effect.
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Overrides any ordering set by the base class: rows go by org sort code, with ties broken
        // by index and then by creation time.
        e.setOrderBy("adminorg.sortcode asc,index asc,createtime asc");
    }

}
