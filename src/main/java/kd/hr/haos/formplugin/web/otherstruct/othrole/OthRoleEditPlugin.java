/*
 * Controls the edit form for an other-structure role. It opens the form as a modal dialog and,
 * when the form is opened from the role tree list, prefills the organization. It also limits the
 * organization picker to enabled organizations. On save, a template with the same name, number and
 * structure type cancels the save and asks for confirmation; confirming reissues the save with a
 * flag that skips the check. After a successful change-save, the edited role is compared with the
 * stored one to pick changeonlyorg, changecurrent or changenew. If the role's template is shared
 * with other roles, the user chooses in a dialog whose result comes back through closedCallBack.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import java.util.Collections;
import java.util.EventObject;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.formplugin.web.otherstruct.AdminOrgF7CustomParam;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 *
 * 其他角色编辑页面
 *
 *
 */
public final class OthRoleEditPlugin extends HRDataBaseEdit implements OthStructConstants, BeforeF7SelectListener{

    public static final String BTNMODIFY = "btnmodify";
    public static final String BTNSAVE = "btnsave";
    public static final String AUTO_SAVE = "autoSave";

    public static final String SAVE = "save";
    public static final String CHANGE = "change";

    public static final String CONFIRM_OK="confirmOk";

    public static final String CHANGECURRENT = "changecurrent";
    public static final String CHANGENEW = "changenew";
    public static final String CHANGEONLYORG = "changeonlyorg";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //设置表单显示模型
        OpenStyle openStyle = e.getFormShowParameter().getOpenStyle();
        // The opening style is changed to modal and then written back to the show parameter.
        openStyle.setShowType(ShowType.Modal);
        //回写设置参数
        e.getFormShowParameter().setOpenStyle(openStyle);
        // 只在新建的时候才需要设置标题
        OperationStatus status = e.getFormShowParameter().getStatus();
        // The caption is set only for new data, so edit and view modes keep their default caption.
        if (status == OperationStatus.ADDNEW) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("新建角色", "OthRoleEditPlugin_2", "hrmp-haos-formplugin", new Object[0]));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();

        // Name and number are read before the operation key is checked, so these reads run for
        // every operation on this form.
        OrmLocaleValue localName = (OrmLocaleValue) this.getModel().getValue("name");
        String number = (String) this.getModel().getValue("number");

        //是否是确定继续保存的标记
        OperateOption option = source.getOption();
        // A save reissued by invokeSave carries "true" here; any other save defaults to "false"
        // and goes through the duplicate-template check.
        String variableValue = option.getVariableValue(CONFIRM_OK, "false");
        //监听保存事件
        if (source.getOperateKey().equals(SAVE) && !StringUtils.equals(variableValue, "true")) {
            //判断“角色模板”表单中是否存在相同编码、名称的数据
            boolean exists = QueryServiceHelper.exists("haos_othroletpl",
                    new QFilter[]{
                            new QFilter("name", "=", localName.getLocaleValue()),
                            new QFilter("number", "=", number),
                            new QFilter("structtype", "=", this.getView().getParentView().getFormShowParameter().
                                    getCustomParam("struct_project_classify_id"))
                    });
            //如果存在，提示“已存在相同编号、名称的角色，系统将自动将已有角色添加到组织下，确认操作？”
            if(exists){
                // The current save is cancelled, and it continues only if the user confirms,
                // through confirmCallBack and invokeSave.
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("已存在相同编码、名称的角色，系统将自动将已有角色添加到组织下，确认操作？","OthRoleEditPlugin_1",
                        "hrmp-haos-formplugin",
                        new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(AUTO_SAVE, this));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 取页面关闭的returnData
        final String actionId = closedCallBackEvent.getActionId();
        // Only the dialog opened from afterDoOperation uses the CHANGE action id. Its result "1"
        // runs changecurrent and "2" runs changenew; null or any other value runs nothing.
        if (actionId.equals(CHANGE)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (null != returnData) {
                if (returnData.equals("1")) {
                    // 变动当前
                    getView().invokeOperation(CHANGECURRENT);
                } else if (returnData.equals("2")) {
                    // 变动新数据
                    getView().invokeOperation(CHANGENEW);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 通过ConfirmCallBackListener传递的callbackId来判断哪个窗口在执行确认回调
        if (callBackId.equals(AUTO_SAVE)){
            // 取出用户点击消息窗口的选择结果，6为“确定”
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                //执行自动保存操作
                invokeSave();
            }
        }
    }

    //带确认标记重新执行保存操作
    private void invokeSave() {
        OperateOption operateOption = OperateOption.create();
        // Without this flag, beforeDoOperation would find the same template again and show the
        // prompt again.
        operateOption.setVariableValue(CONFIRM_OK, "true");
        this.getView().invokeOperation(SAVE, operateOption);
    }


    @Override
    public void afterCreateNewData(EventObject e){
        // 从组织树列表进入的需要带入组织
        IListView listView = (IListView) getView().getParentViewNoPlugin();
        // The organization is prefilled only when the parent list's form id contains
        // "haos_othrole". The selected tree node's id is used as the organization id.
        if (null != listView && listView.getBillFormId().contains("haos_othrole")) {
            ITreeModel treeModel = listView.getTreeListView().getTreeModel();
            TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());

            OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
            DynamicObject org = otherAdminOrgService.getOtherAdminOrgDataById(Long.valueOf(treeNode.getId()));
            // The organization is set only if it is enabled, which matches the enabled-only filter
            // in beforeF7Select.
            if (org.getBoolean("enable")) {
                this.getView().getModel().setValue("adminorg", treeNode.getId());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Button okButton = this.getView().getControl(BTNSAVE);
        Button modifyButton = this.getView().getControl(BTNMODIFY);
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        // The before-F7 listener lets beforeF7Select add its filters before the organization
        // picker opens.
        adminOrg.addBeforeF7SelectListener(this);
        modifyButton.addClickListener(this);
        okButton.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // Only a successful "changesave" triggers the follow-up choice. Form values are compared
        // with the stored role, which is re-read by id.
        if (operateKey.equals("changesave") && success) {
            Long id = (Long) this.getModel().getValue("id");
            String number = getModelValStr("number");
            String name = this.getModel().getValue("name").toString();
            DynamicObject roleTpl = (DynamicObject) this.getModel().getValue("sourcetpl");
            Long roleTplId = roleTpl.getLong("id");
            OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
            DynamicObject oldRole = otherRoleEmpService.queryRoleSingleById("adminorg.id,number,name", id);
            String oldAdminOrg = oldRole.getString("adminorg.id");
            DynamicObject adminOrg = (DynamicObject) this.getModel().getValue("adminorg");
            // 仅管理组织变化，直接变更数据
            if(!StringUtils.equals(adminOrg.getString("id"), oldAdminOrg) && StringUtils.equals(number, oldRole.getString("number")) && StringUtils.equals(name, oldRole.getString("name"))){
                getView().invokeOperation(CHANGEONLYORG);
            }
            //直接变更当前
            else if (StringUtils.equals(number, oldRole.getString("number")) && StringUtils.equals(name, oldRole.getString("name"))) {
                getView().invokeOperation(CHANGECURRENT);
            // 直接生成新的
            } else if (!StringUtils.equals(adminOrg.getString("id"), oldAdminOrg)) {
                getView().invokeOperation(CHANGENEW);
            } else {
                // Case 4: the number or name changed in the same organization. Other roles built
                // from the same source template decide whether the change can stay on the current
                // role.
                DynamicObjectCollection roleCol = otherRoleEmpService.queryRoleByTplIds("adminorg.name,id", Collections.singletonList(roleTplId));
                // 判断是否存在引用同一角色模板的其他角色
                Optional<DynamicObject> first = roleCol.stream().filter(t -> t.getLong("id") != id).findFirst();

                // If no role other than this one uses the template, the current role is changed
                // directly.
                if (!first.isPresent()) {
                    getView().invokeOperation(CHANGECURRENT);
                } else {
                    // The names come from all roles that use the template, this role included, and
                    // are collected into a set. For example, orgs A, B and A give “A” and “B”,
                    // joined by "，" in no fixed order.
                    Set<String> adminNames = roleCol.stream().map(t -> "“" + t.getString("adminorg.name") + "”").collect(Collectors.toSet());
                    String adminName = String.join("，", adminNames);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("haos_rolechange");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam("tips", ResManager.loadKDString("检测到该角色已被添加到组织%s下，您需要：", "OthRoleEditPlugin_3",
                            "hrmp-haos-formplugin",
                            new Object[] {adminName}));
                    // The dialog's result comes back to closedCallBack under the CHANGE action id.
                    showParameter.setCloseCallBack(new CloseCallBack(this, CHANGE));
                    showParameter.setCaption(ResManager.loadKDString("操作确认","OthRoleEditPlugin_4",
                            "hrmp-haos-formplugin",
                            new Object[0]));
                    getView().showForm(showParameter);
                }
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        // Only the organization field is restricted.
        if (key.equals("adminorg")) {
            // 处理下管理组织，只有启用的
            AdminOrgF7CustomParam.setCustomParam(formShowParameter, parentView);
            // This filter is appended to the tree filter list after the custom parameters are
            // applied, so it narrows whatever AdminOrgF7CustomParam set up.
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("adminorg.enable", "=", "1"));
        }
    }
}
