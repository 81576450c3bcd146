/*
 * Drives the detail form of an organization within one structure project, whose id arrives as the
 * custom parameter "structproject". After binding, it fills the name label and title, sets toolbar
 * and status-label visibility, then reads the organization's current structure record to show
 * either the root or the non-root parent field with long names. The modify and save operations
 * switch the view between edit and view status and swap the modify and save buttons. The parent
 * lookup is registered in registerListener and filtered in beforeF7Select to exclude the
 * organization's own subordinates, and changing the parent recomputes the parent long name. Saving
 * copies the parent's "org" value onto the record, and closing asks the parent view to refresh
 * this organization's tree node.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.structproject.service.impl.VirtualOrgHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.PermCustomParamUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 虚拟组织维护页面
 *
 */
public final class VirtualOrgDetailPlugin extends HRDataBaseEdit implements AdminOrgConstants, BeforeF7SelectListener {

    /**
     * Key of the label control that afterBindData fills with the record's name.
     */
    private static final String ORG_NAME = "orgname";

    private static final String BU_ORG = "bu_org";
    /**
     * The three status label flex keys; setStatusLableVisible hides two of them so that exactly
     * one status label stays visible.
     */
    private static final String WILL_STOP_LABEL_FLEX ="willstoplabelflex";

    private static final String CANCLE_LABEL_FLEX ="canclelabelflex";

    private static final String ENABLE_LABEL_FLEX = "enablelabelflex";

    private static final String BAR_MODIFY = "bar_modify";

    private static final String BAR_SAVE = "bar_save";;

    private static final String TOP_INFO = "topinfo";
    /**
     * The two alternative parent fields: setOrgInfo shows exactly one of them when a structure
     * record is found, the root one when the organization has no parent.
     */
    private static final String STRUCT_PARENT_ORG = "struct_parent_org";
    private static final String ROOT_STRUCT_PARENT_ORG = "root_struct_parent_org";

    /**
     * When the form was opened with isHasRight set, the view is flagged so permission handling
     * treats all organizations as allowed; this happens before binding so the flag is already in
     * place while data binds.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (this.getView().getFormShowParameter().isHasRight()) {
            //给plugin加入全部组织执行标志位
            PermCustomParamUtil.setHasAllPermParam(this.getView(), true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String name = dataEntity.getString("name");
        // 加载名称label
        ((Label) getView().getControl(ORG_NAME)).setText(name);
        // 设置按钮可见性
        this.setButtonVisible(dataEntity);
        this.setStatusLableVisible(dataEntity);
        ((Label) getView().getControl(ORG_NAME)).setText(name);
        // setOrgInfo writes several model values, so it must run before the changed flag is reset
        // below; otherwise a freshly opened form would count as modified.
        this.setOrgInfo();

        String prefix = this.getView().getModel().getDataEntity().getString("structproject.name");
        // 页面标题
        getView().setFormTitle(new LocaleString(prefix + "-" + name));

        // 数据改变状态设置为否
        this.getModel().setDataChanged(Boolean.FALSE);

        // 非编辑模式打开时隐藏保存、修改按钮
        if(HRStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("edit"))
                || !HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam("edit"),"true")){
            // Save and modify are hidden whenever "edit" is anything but the exact string "true",
            // including when it is absent, which overrides what setButtonVisible showed.
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE,BAR_MODIFY);
        }
    }

    /**
     * Stores the project id from the custom parameter in the model, then queries structure records
     * for this organization's boid in that project under the timeline-current filter and uses only
     * the first match; the parameter must be a numeric string or Long.valueOf throws.
     */
    private void setOrgInfo() {
        String structProject = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
        Long structId = Long.valueOf(structProject);
        this.getModel().setValue("structproject", structId);
        QFilter qFilter = new QFilter("adminorg", "=", getModel().getDataEntity().getLong("boid"));
        QFilter structprojectQf = new QFilter("structproject", "=", structId);
        QFilter currentQf = QFilterHelper.createTimeLineCurrentDataFilter();
        DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance().queryArray("id,parentorg.id", new QFilter[]{qFilter, structprojectQf, currentQf});
        // With no matching record, neither parent field's visibility is touched and only the
        // name-field visibility at the end is applied.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            DynamicObject orgStructDy = dynamicObjects[0];
            Long parentOrgId = orgStructDy.getLong("parentorg.id");

            // 如果是根节点 隐藏上级组织并显示根节点上级组织 上级组织和组织长名称赋值为本组织
            if (parentOrgId.equals(0L)) {
                // A parent id of 0 marks a root: the root parent field is shown, and
                // struct_parent_org and struct_name are set to the organization itself.
                this.getView().setVisible(Boolean.FALSE, STRUCT_PARENT_ORG);
                this.getView().setVisible(Boolean.TRUE, ROOT_STRUCT_PARENT_ORG);
                getModel().setValue(STRUCT_PARENT_ORG, this.getModel().getDataEntity().getLong("boid"));
                getModel().setValue("struct_name", this.getModel().getDataEntity().getString("name"));
            } else {
                // 回显上级组织
                getModel().setValue(STRUCT_PARENT_ORG, parentOrgId);
                // 获取最新上级组织长名称
                String parentOrgLongName = OrgBatchBillHelper.getOrgLongName(this.getModel().getDataEntity().getLong("struct_parent_org.id"),
                        HRDateTimeUtils.truncateDate(new Date()), String.valueOf(structId));
                // 设置非根节点上级组织长名称
                this.getModel().setValue("parent_struct_name", parentOrgLongName);
                // 获取最新组织长名称
                String orgLongName = StringUtils.isEmpty(parentOrgLongName) ? this.getModel().getDataEntity().getString("name") :
                        parentOrgLongName + HaosOrgUnitServiceHelper.getFullNameSep() + this.getModel().getDataEntity().getString("name");
                // The parent long name is looked up for today's truncated date; for example a
                // parent long name "A" and name "B" give "A", the separator and "B", while an
                // empty parent long name gives just "B".
                this.getModel().setValue("struct_name", orgLongName);
                // 显示非根节点上级组织
                this.getView().setVisible(Boolean.TRUE, STRUCT_PARENT_ORG);
                this.getView().setVisible(Boolean.FALSE, ROOT_STRUCT_PARENT_ORG);
            }
        }
        // 设置非根节点编辑态上级组织长名称隐藏 组织长名称显示
        this.getView().setVisible(Boolean.FALSE, "parent_struct_name");
        // In view status only the full long name shows; the modify branch of afterDoOperation
        // reverses this pair.
        this.getView().setVisible(Boolean.TRUE, "struct_name");
    }

    /**
     * 设置按钮可见性
     *
     * @param dynamicObject 虚拟组织基础资料动态对象
     */
    private void setButtonVisible(DynamicObject dynamicObject) {
        // A "soucce" value of "1" hides modify and returns early, leaving save as it was;
        // otherwise modify shows only for enable "1", and save is always hidden.
        String soucce = (String) this.getView().getFormShowParameter().getCustomParam("soucce");
        if("1".equals(soucce)){
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            return;
        }
        String enable = dynamicObject.getString("enable");
        if (HRStringUtils.equals(enable, "1")) {
            this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
        } else {
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
        }
        this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
    }

    /**
     * enable "1" without the to-be-disabled flag leaves only the enable label, enable "1" with the
     * flag leaves only the will-stop label, and any other enable value leaves only the cancel
     * label.
     */
    private void setStatusLableVisible(DynamicObject dynamicObject){
        String enable = dynamicObject.getString("enable");
        Object tobedisableflag = dynamicObject.get("tobedisableflag");
        // tobedisableflag可能为null
        boolean flag = tobedisableflag==null?false:(Boolean)tobedisableflag;
        if(enable.equals("1")){
            if(!flag){
                this.getView().setVisible(false,WILL_STOP_LABEL_FLEX,CANCLE_LABEL_FLEX);
            }else{
                this.getView().setVisible(false,ENABLE_LABEL_FLEX,CANCLE_LABEL_FLEX);
            }
        }else{
            this.getView().setVisible(false,ENABLE_LABEL_FLEX,WILL_STOP_LABEL_FLEX);
        }
    }

    /**
     * 详情页关闭前刷新树
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // Only when opened from a parent view: the record's boid goes as a string under
        // "refresh_tree_node_id" to the parent's "refresh" operation so that the matching tree
        // node is reloaded.
        if (parentView != null) {
            // 刷新树
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("refresh_tree_node_id", String.valueOf(this.getModel().getValue("boid")));
            parentView.invokeOperation("refresh", operateOption);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation is handled here; other operations pass through unchanged.
        if (!HRStringUtils.equals(operateKey, "save")) {
            return;
        }
        DynamicObject currentDy = this.getModel().getDataEntity();
        // 获取各字段数据
        DynamicObject parentDy = currentDy.getDynamicObject(STRUCT_PARENT_ORG);
        if(null!=parentDy){
            // The selected parent's "org" value is copied onto the record before saving, so the
            // saved row carries the parent's value; with no parent selected, "org" keeps its
            // current value.
            currentDy.set("org", parentDy.get("org"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // A missing or failed result skips all handling, so a failed save leaves the form in edit
        // status with save visible.
        if (eventArgs.getOperationResult() == null || !eventArgs.getOperationResult().isSuccess()) {
            return;
        }
        // 获取点击工具栏操作按钮
        String operateKey = eventArgs.getOperateKey();
        if (operateKey.equals("save")) {
            // 字段储存状态改为浏览
            this.getView().setStatus(OperationStatus.VIEW);
            // 按钮设置可见性
            this.getView().setVisible(Boolean.TRUE, BAR_MODIFY, TOP_INFO);
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
            // 字段储存数据改变状态设置为否
            this.getModel().setDataChanged(Boolean.FALSE);
            // 更新树
            if (this.getView().getParentView() != null) {
                // Unlike beforeClosed, this refresh passes no node id to the parent.
                this.getView().getParentView().invokeOperation("refresh");
                // 刷新父页面
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // 保存成功提示
            String message = ResManager.loadKDString("保存成功", "ManageRelStratgyRpPlugin_0", "hrmp-haos-formplugin", new Object[0]);
            this.getView().showSuccessNotification(message);
            // Redraws the form so the view status and reset values set above take effect at once.
            this.getView().updateView();
        } else if (operateKey.equals("modify")) {
            // 字段储存状态改为编辑
            this.getView().setStatus(OperationStatus.EDIT);
            // 按钮设置可见性
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY, TOP_INFO);
            this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
            String enable = this.getView().getModel().getDataEntity().getString("structproject.enable");
            // The establishment date is editable only when the structure project's enable value is
            // "10".
            if(HRStringUtils.equals(enable, "10")) {
                this.getView().setEnable(Boolean.TRUE, "establishmentdate");
            }else{
                this.getView().setEnable(Boolean.FALSE, "establishmentdate");
            }
            Long rootOrgId = this.getView().getModel().getDataEntity().getLong("structproject.rootorg.id");
            // The root check compares the project's root organization id with the record's id;
            // when they match, the parent field stays locked.
            if(rootOrgId.equals(this.getModel().getDataEntity().getLong("id"))){
                // 根组织不允许修改上级组织
                this.getView().setEnable(Boolean.FALSE, STRUCT_PARENT_ORG);
            }

            // 设置非根节点编辑态上级组织长名称 组织长名称隐藏
            String structProject = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
            if (HRStringUtils.isNotEmpty(structProject)) {
                Long structId = Long.valueOf(structProject);
                if (this.getModel().getDataEntity().getDynamicObject(STRUCT_PARENT_ORG) != null) {
                    Long orgId = this.getModel().getDataEntity().getLong("id");
                    Long parentId = this.getModel().getDataEntity().getLong("struct_parent_org.id");
                    // Long names are recomputed only when the parent is not the record itself; the
                    // visibility swap below still runs in either case.
                    if (!orgId.equals(parentId)) {
                        String parentOrgLongName = OrgBatchBillHelper.getOrgLongName(this.getModel().getDataEntity().getLong("struct_parent_org.id"),
                                HRDateTimeUtils.truncateDate(new Date()), String.valueOf(structId));
                        this.getModel().setValue("parent_struct_name", parentOrgLongName);
                        // The parts are joined with the configured separator, as in setOrgInfo.
                        String orgLongName = StringUtils.isEmpty(parentOrgLongName) ? this.getModel().getDataEntity().getString("name") :
                                parentOrgLongName + HaosOrgUnitServiceHelper.getFullNameSep() + this.getModel().getDataEntity().getString("name");
                        this.getModel().setValue("struct_name", orgLongName);
                    }
                    // 显示非根节点编辑态上级组织长名称 隐藏组织名称
                    this.getView().setVisible(Boolean.TRUE, "parent_struct_name");
                    this.getView().setVisible(Boolean.FALSE, "struct_name");
                }
            }
        }
    }

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit parent = this.getView().getControl(STRUCT_PARENT_ORG);
        // Registers this plugin on the parent field so that beforeF7Select runs before its lookup
        // list opens.
        parent.addBeforeF7SelectListener(this);
    }

    /**
     * 上级组织F7选择前：排除当前组织的下级组织，并限定为当前结构方案
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 上级组织
        if (HRStringUtils.equals(name, STRUCT_PARENT_ORG)) {
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("上级组织", "VirtualOrgDetailPlugin_0", "hrmp-haos-formplugin", new Object[0]));
            String structProject = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
            // Excludes every id returned by getSubOrgSet, which is empty when the project
            // parameter is missing, so the filter then removes nothing.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", getSubOrgSet()));
            // Hides the structure project selector in the lookup and restricts it to this single
            // project, passed as a JSON list of one id.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", String.valueOf(Boolean.FALSE));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_ids", SerializationUtils.toJsonString(Collections.singletonList(structProject)));
        }
    }

    /**
     * Collects the subordinates of this organization's boid in the given structure project as of
     * the current date; without a project parameter it returns an empty set.
     */
    private Set<Long> getSubOrgSet() {
        // 获取组织id
        Long orgId = this.getModel().getDataEntity().getLong("boid");
        // 获取当前日期
        Date effectDate = HRDateTimeUtils.getNowDate();
        // 获取结构项目id
        String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
        // 获取当前组织的下级组织
        if (HRStringUtils.isNotEmpty(structProjectIdStr)) {
            Long structProjectId = Long.valueOf(structProjectIdStr);
            return VirtualOrgHelper.getSubOrgSet(orgId, structProjectId, effectDate);
        }
        return Sets.newHashSetWithExpectedSize(0);
    }

    /**
     * 属性改变事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only changes to the parent field are handled, and only the first entry of the change set
        // is read.
        if(fieldKey.equals(STRUCT_PARENT_ORG)){
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject parentDy = (DynamicObject) changeData.getNewValue();
            // Clearing the parent leaves parent_struct_name as it was.
            if(parentDy==null){
                return;
            }
            Long orgId = this.getModel().getDataEntity().getLong("id");
            Long parentId = this.getModel().getDataEntity().getLong("struct_parent_org.id");
            // The long name is built from the newly chosen parent's id; it is skipped when the
            // parent equals this record's own id.
            if(!orgId.equals(parentId)){
                String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
                String orgLongName = OrgBatchBillHelper.getOrgLongName(parentDy.getLong("id"),
                        HRDateTimeUtils.truncateDate(new Date()), String.valueOf(structProjectIdStr));
                this.getModel().setValue("parent_struct_name", orgLongName);
            }
        }
    }
}
