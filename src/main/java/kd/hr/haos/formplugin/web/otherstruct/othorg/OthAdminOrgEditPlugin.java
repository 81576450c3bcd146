/*
 * Edit form for an administrative organisation inside another organisation structure, opened
 * modally from a list page with a tree. preOpenForm stores the requested status and reopens any
 * status other than add or view as an add-new change page carrying the record id. afterBindData
 * uses a flag in the parent page cache and a "confirm" entry in its own cache to choose between
 * the confirm-change bar, read-only view and hiding the edit button. New records are prefilled
 * from the selected tree node when permission allows. The parentothorg field is mirrored into
 * parentorg and checked against loops. Save-type operations receive the first structure project
 * id, and the parent list is refreshed after they succeed.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import com.alibaba.fastjson.JSONArray;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.otherstruct.helper.OtherOrgDataHelper;
import kd.hr.haos.business.domain.otherstruct.helper.StructTypeHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.util.StructProjectPermUitl;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class OthAdminOrgEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, OthStructConstants {

    private static final Log LOG = LogFactory.getLog(OthAdminOrgEditPlugin.class);
    // 操作类型
    public static final String ACT_STATUS = "actStatus";
    // 确认变更状态
    public static final String CHANGE = "change";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        FormShowParameter showParameter = e.getFormShowParameter();
        BaseShowParameter baseShowParameter = (BaseShowParameter) e.getSource();
        // 根据状态携带不同的参数
        OperationStatus status = showParameter.getStatus();
        // This is stored before the status may be overwritten below, so later handlers still see,
        // for example, EDIT while the form actually opens as ADDNEW.
        showParameter.setCustomParam(ACT_STATUS, status);
        if (OperationStatus.ADDNEW.equals(status)) {
            // 设置下标题
            showParameter.setCaption(ResManager.loadKDString("新增组织", "CustAdminOrgTeamPlugin_0", "hrmp-haos-formplugin"));
        } else if (OperationStatus.VIEW.equals(status)) {
            // 查看状态不做处理
        } else {
            // 其他状态以新增状态打开变更页面
            showParameter.setStatus(OperationStatus.ADDNEW);
            // The id of the record being changed goes along as "boid", with the change-history
            // page marker, so the add-new form acts as a change of that record.
            showParameter.setCustomParam("boid", baseShowParameter.getPkId());
            showParameter.setCustomParam("hisPage", HisPageEnum.CHANGE_PAGE.getPage());
        }
        OpenStyle openStyle = e.getFormShowParameter().getOpenStyle();
        // The form always opens modal, whatever its status.
        openStyle.setShowType(ShowType.Modal);
        e.getFormShowParameter().setOpenStyle(openStyle);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Copies the stored parent into the F7 field shown to the user. The data is then marked
        // unchanged so this copy alone does not count as an edit.
        dataEntity.set("parentothorg",getModel().getValue("parentorg"));
        getModel().setDataChanged(false);
        StructTypeHelper.setTips(this.getView(), "haos_othadminorg", new String[]{"index"});
    }

    @Override
    public void afterBindData(EventObject e) {
        String change = this.getView().getParentView().getPageCache().get(CHANGE);
        String status = (String)this.getView().getFormShowParameter().getCustomParam(ACT_STATUS);
        // In EDIT status, a parent flag of "1" shows the confirm-change bar. Otherwise an existing
        // record is switched to VIEW once, the first time only, guarded by the "confirm" cache
        // entry. In VIEW status the edit button is hidden.
        if (StringUtils.equals("1", change) && null != status && status.equals(OperationStatus.EDIT.toString())) {
            this.getView().setVisible(true, new String[]{"bar_confirmchange"});
        } else if (null != status && status.equals(OperationStatus.EDIT.toString()) && null != getModel().getValue("id") && null == this.getView().getPageCache().get("confirm")) {
            this.getView().getPageCache().put("confirm", "1");
            this.getView().setStatus(OperationStatus.VIEW);
        } else if (null != status && status.equals(OperationStatus.VIEW.toString())) {
            this.getView().setVisible(false, new String[]{"btnedit"});
        }
        long pkId = this.getModel().getDataEntity(true).getLong("id");
        // 根组织不允许修改上级
        OtherAdminOrgService service = new OtherAdminOrgService();
        DynamicObject adminOrgStruct = service.getAdminOrgStructData(pkId, "isroot");
        // Only an existing record that is a structure root gets its parent field locked; add-new
        // skips the lookup result.
        if (null != status && !OperationStatus.ADDNEW.toString().equals(status) && adminOrgStruct != null && adminOrgStruct.getBoolean("isroot")){
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"parentothorg"});
        }
        // Resetting the flag after every bind means the bar is revealed only on the bind that
        // directly follows the parent setting it to "1".
        this.getView().getParentView().getPageCache().put(CHANGE, "2");
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit adminOrg = this.getView().getControl("parentothorg");
        // Without these registrations, beforeF7Select and itemClick are never called for this
        // form.
        adminOrg.addBeforeF7SelectListener(this);

        Toolbar tbmain = this.getView().getControl("tbmain");
        tbmain.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("btnedit".equals(itemKey)) {
            // Clicking edit reveals the confirm-change bar in place of switching status.
            this.getView().setVisible(true, new String[]{"bar_confirmchange"});
        }
    }

    /**
     * 根据列表界面选择的左边节点带出分类和组织，新建时根据权限带出上级组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 新增按钮 模板列表界面
        IListView listView = (IListView) getView().getParentView();
        // Opened without a parent view, nothing is prefilled.
        if (listView == null) {
            return;
        }
        ITreeModel treeModel = listView.getTreeListView().getTreeModel();
        TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
        Long treeId = Long.valueOf(treeNode.getId());
        Long classifyId =(Long) getView().getParentView().getFormShowParameter().getCustomParam("struct_project_classify_id");
        getView().getModel().setValue("otclassify", classifyId);
        // The classify id is set before this check, so it is filled even when node id 0 is
        // selected. Nothing about a parent is prefilled in that case.
        if (treeId.longValue() == 0L) {
            return;
        }
        DynamicObject parentOrg = getParentOrg(treeId);
        // The org value is copied from the selected node's record whatever the user's permission;
        // only the parent fields depend on permission.
        getModel().setValue("org", parentOrg.get("org"));
        // 如果该组织已失效，则不走下面逻辑，否则根据权限带出上级组织
        if (parentOrg.getBoolean("enable")){
            AuthorizedOrgTeamResult permOrgResult = StructProjectPermUitl.getPermOrgResult(getView(), getView().getEntityId(), "boid");
            // With full permission the selected node becomes the parent. Otherwise the node id
            // must be in the permitted list keyed by the id of the haos_structure row whose
            // otclassify matches the classify id; if it is not, both parent fields stay empty.
            if(permOrgResult.isHasAllOrgPerm()){
                getView().getModel().setValue("parentorg", treeNode.getId());
                getView().getModel().setValue("parentothorg", treeNode.getId());
            }else {
                Map<Long, List<Long>> hasPermOrgTeamMap = permOrgResult.getHasPermOrgTeamMap();
                DynamicObject structure = QueryServiceHelper.queryOne("haos_structure", "id", new QFilter[]{new QFilter("otclassify", "=", classifyId)});
                List<Long> permOrgIds = hasPermOrgTeamMap.get(structure.getLong("id"));
                if(permOrgIds != null && permOrgIds.contains(treeId)){
                    getView().getModel().setValue("parentorg", treeNode.getId());
                    getView().getModel().setValue("parentothorg", treeNode.getId());
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if(key.equals("parentothorg")){
            // 将下级组织结构的ids设置下
            formShowParameter.setCustomParam("struct_project_ids", getView().getParentView().getFormShowParameter().getCustomParam("struct_project_ids"));
            formShowParameter.setCustomParam("struct_project_classify_id",getView().getParentView().getFormShowParameter().getCustomParam("struct_project_classify_id"));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("adminorg.enable", "=", "1"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        String status = (String)this.getView().getFormShowParameter().getCustomParam(ACT_STATUS);
        // 生效日期不能早于上级组织的最早生效日期
        if (key.equals("bsed")) {
            if (null != changeData.getNewValue()) {
                DynamicObject parentOthOrg = (DynamicObject)getModel().getValue("parentorg");
                if (null == parentOthOrg) {
                    return;
                }
                Date parentOrgBsed = parentOthOrg.getDate("firstbsed");
                LocalDate localDate = parentOrgBsed.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // If the parent's first effective date is later than the new value, compareTo is
                // positive and bsed is reset to the parent's date. That reset re-enters this
                // handler, but then compareTo gives 0 and nothing more happens.
                if (parentOrgBsed.compareTo((Date) changeData.getNewValue()) > 0) {
                    getModel().setValue("bsed", parentOrgBsed);
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期应晚于等于上级组织的最早生效日期“%s“，已自动更新生效日期为“%s“。", "OthAdminOrgEditPlugin_1", "hrmp-haos-formplugin",
                        new Object[]{localDate,localDate}));
                }
            }
        } else if(key.equals("parentothorg")){
            DynamicObject newValue =(DynamicObject) changeData.getNewValue();
            // 不能选择本组织（包括他的下级组织）作为它的上级组织
            DynamicObject dataEntity = getModel().getDataEntity(true);
            Set<Long> otClassify = new HashSet<>(2);
            Set<Long> dataBoId = new HashSet<>(2);
            otClassify.add(dataEntity.getLong("otclassify.id"));


            // 获取属性索引
            int parentOrgOrdinal = getModel().getDataEntity().getDynamicObjectType().getProperty("parentorg").getOrdinal();
            // 不触发更改事件
            getModel().getDataEntity().getDataEntityState().setBizChanged(parentOrgOrdinal, false);
            // parentorg is kept equal to parentothorg because the bsed check above reads the
            // parent from parentorg.
            getModel().setValue("parentorg", changeData.getNewValue());

            // A new record has no descendants yet, so the loop check is skipped for add-new.
            if (null != status && OperationStatus.ADDNEW.toString().equals(status)) {
                return;
            }
            // The check below relies on dataBoId holding this organisation's id plus those that
            // getAllChildOrg adds for the classify.
            dataBoId.add(dataEntity.getLong("id"));
            OtherOrgDataHelper.getAllChildOrg(otClassify, dataBoId);
            // 校验
            if (newValue != null && dataBoId.contains(newValue.getLong("id"))) {
                // The revert runs between beginInit and endInit so resetting parentothorg does not
                // fire this handler again. The two updateView calls then refresh both fields on
                // the client.
                this.getModel().beginInit();
                this.getView().showTipNotification(ResManager.loadKDString("不能选择本组织或下级组织作为上级",
                    "OthAdminOrgEditPlugin_3", "hrmp-haos-formplugin"));
                // 覆盖上级组织，更新视图
                getModel().setValue("parentothorg", changeData.getOldValue());
                getModel().setValue("parentorg", changeData.getOldValue());
                this.getModel().endInit();
                this.getView().updateView("parentothorg");
                this.getView().updateView("parentorg");

            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // After a successful confirmchange, the parent list is refreshed and the action is pushed
        // to it. The modify check below runs independently of this branch.
        if ("confirmchange".equals(operateKey) && null != this.getView().getParentView() && null != operationResult && operationResult.isSuccess()) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        } if ("modify".equals(operateKey)) {
            // Re-locks the parent field of a root organisation after modify, the same way
            // afterBindData does on bind.
            long pkId = this.getModel().getDataEntity(true).getLong("id");
            // 根组织不允许修改上级
            OtherAdminOrgService service = new OtherAdminOrgService();
            DynamicObject adminOrgStruct = service.getAdminOrgStructData(pkId, "isroot");
            if (adminOrgStruct != null && adminOrgStruct.getBoolean("isroot")){
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"parentothorg"});
            }
        } else if ("save".equals(operateKey) && null != this.getView().getParentView()) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    private DynamicObject getParentOrg(Long orgId){
        OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
        // afterCreateNewData reads fields from the returned record directly, so it expects a
        // record for every selected non-zero node id.
        return otherAdminOrgService.getOtherAdminOrgData(orgId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Clears the change mark on the mirrored parentorg, including its id property, so the
        // mirror alone is not reported as a business change when the form closes.
        setBizChanged(dataEntity, false,"parentorg");
    }

    /**
     * 设置指定字段的业务修改标识
     */
    public static void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (String propKey : propKeys) {
            IDataEntityProperty property = properties.get(propKey);
            // Unknown property keys are skipped instead of failing.
            if (property == null) {
                continue;
            }
            dataEntityState.setBizChanged(property.getOrdinal(), isChanged);

            // 若是基础资料字段，需要设置字段对应的id属性
            if (property instanceof BasedataProp) {
                // For a basedata field the companion "<key>_id" property carries the id, so its
                // mark is updated too when it exists.
                property = properties.get(propKey + "_id");
                Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 将组织方案id传给操作
        if (null != this.getView().getParentView()) {
            FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
            FormOperate formOperate = (FormOperate)args.getSource();
            // Only save, modify and confirmchange get the project id. struct_project_ids is parsed
            // as a JSON array of strings and its first element is passed as
            // OP_STRUCT_PROJECT_ID_KEY. An empty parameter leaves the variable unset.
            if ("save".equals(formOperate.getOperateKey()) || "modify".equals(formOperate.getOperateKey()) || "confirmchange".equals(formOperate.getOperateKey())) {
                Object customParam = formShowParameter.getCustomParam("struct_project_ids");
                if (!ObjectUtils.isEmpty(customParam)) {
                    List<String> customParamList = JSONArray.parseArray(customParam.toString(), String.class);
                    formOperate.getOption().setVariableValue("OP_STRUCT_PROJECT_ID_KEY", customParamList.get(0));
                }

            }
        }
    }
}
