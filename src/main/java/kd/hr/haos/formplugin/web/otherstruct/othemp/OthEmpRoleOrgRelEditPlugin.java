/*
 * Drives the modal form that adds or edits a person's role in a non-standard org structure. Before
 * opening, it sets the caption: the add text for a new record, or the employee's name otherwise.
 * It then wires F7 filters for role, admin org and employee, fills in the admin org from the tree
 * node selected in a parent list, and keeps the related fields consistent as they change. Choosing
 * an employee rebuilds the history entry grid from that person's role records, filtered by the
 * user's org permissions and sorted newest first. The parent view's custom parameter
 * struct_project_classify_id is read in several places, so the form depends on a parent view that
 * sets it.
 */
package kd.hr.haos.formplugin.web.otherstruct.othemp;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.business.domain.otherstruct.util.StructProjectPermUitl;
import kd.hr.haos.business.infrastructure.client.perm.HRCSRPCServiceHelper;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.formplugin.web.otherstruct.AdminOrgF7CustomParam;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 非标准架构添加成员插件
 */
public final class OthEmpRoleOrgRelEditPlugin extends HRDataBaseEdit implements OthStructConstants, BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        OpenStyle openStyle = e.getFormShowParameter().getOpenStyle();

        // The form is always shown modal, whatever show type the caller asked for.
        openStyle.setShowType(ShowType.Modal);
        e.getFormShowParameter().setOpenStyle(openStyle);
        OperationStatus status = e.getFormShowParameter().getStatus();
        // 新增
        if (OperationStatus.ADDNEW.equals(status)) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("添加成员", "OthEmpRoleOrgRelEditPlugin_3", "hrmp-haos-formplugin"));
        } else {
            // When the status is not ADDNEW, the parameter is cast to BaseShowParameter and its pk
            // id parsed as a long. The caption becomes that record's employee name, and keeps its
            // default when no record is found.
            BaseShowParameter param = (BaseShowParameter) e.getFormShowParameter();
            String pkId = param.getPkId().toString();
            OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
            DynamicObjectCollection empRoleCol = otherRoleEmpService.queryEmpRoleByIds("employee.name", Collections.singletonList(Long.parseLong(pkId)));
            if (!empRoleCol.isEmpty()) {
                e.getFormShowParameter().setCaption(empRoleCol.get(0).getString("employee.name"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // One listener serves all three F7 fields; beforeF7Select tells them apart by property
        // name.
        BasedataEdit othRole = this.getView().getControl("otherrole");
        othRole.addBeforeF7SelectListener(this);

        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);

        BasedataEdit employee = this.getView().getControl("employee");
        employee.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 判断是否从树列表添加
        IListView listView = (IListView) this.getView().getParentViewNoPlugin();
        // The current tree node becomes the default admin org only when the parent is a
        // haos_othemproleorgrel list. If that org is disabled, the field is left empty for the
        // user to choose.
        if(null != listView && listView.getBillFormId().contains("haos_othemproleorgrel")) {
            ITreeModel treeModel = listView.getTreeListView().getTreeModel();
            TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
            OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
            DynamicObject org = otherAdminOrgService.getOtherAdminOrgDataById(Long.valueOf(treeNode.getId()));
            if(org.getBoolean("enable")) {
                this.getView().getModel().setValue("adminorg", treeNode.getId());
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置任职结束日期提示
        List<String> tipList = HRCSRPCServiceHelper.queryPromptForString(this.getView(), "haos_othemproleorgrel", "enddate");
        // Only the first prompt entry is used. It is attached as a hover text tip with an icon to
        // the enddate control, if that control exists.
        if (tipList != null) {
            if (tipList.get(0) != null) {
                Tips tips = new Tips();
                tips.setContent(new LocaleString(tipList.get(0)));
                tips.setType("text");
                tips.setTriggerType("hover");
                tips.setIsConfirm(false);
                tips.setShowIcon(true);
                TipsSupport control = (TipsSupport) this.getView().getControl("enddate");
                if (control != null) {
                    control.addTips(tips);
                }
            }
        }

        // When the form opens with an employee already set, as when editing, the history grid and
        // phone are filled the same way as on an employee change.
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        if (null != employee) {
            String number = employee.getString("empnumber");
            fillEmpHistory(number);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("employee".equals(key)) {
            // Only the first change in the set is read. Clearing the employee empties the history
            // grid without querying.
            ChangeData changeData = e.getChangeSet()[0];
            if (null != changeData && null != changeData.getNewValue()) {
                DynamicObject employee = (DynamicObject) changeData.getNewValue();
                fillEmpHistory(employee.getString("empnumber"));
            } else {
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
                this.getView().updateView("entryentity");
            }
        } else if ("enddate".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            Date endDate = (Date) changeData.getNewValue();
            // The end date must not be before the start date; only compareTo > 0 is rejected. For
            // example, start day 10 with end day 9 is cleared with a tip, while start and end both
            // day 10 are kept.
            if (null != endDate) {
                Date startDate = (Date) this.getModel().getValue("startdate");
                if (null == startDate) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择任职开始日期", "OthEmpRoleOrgRelEditPlugin_1", "hrmp-haos-formplugin"));
                    // Setting enddate to null fires this handler again, but the null new value
                    // skips the check.
                    this.getModel().setValue("enddate", null);
                } else {
                    if (startDate.compareTo(endDate) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("任职结束日期需晚于等于任职开始日期", "OthEmpRoleOrgRelEditPlugin_2", "hrmp-haos-formplugin"));
                        this.getModel().setValue("enddate", null);
                    }
                }
            }
        } else if ("otherrole".equals(key)) {
            // A role picked while no admin org is set fills the admin org from the role.
            // beginInit/endInit wrap the assignment, so the adminorg branch below does not clear
            // the role just chosen. updateView then refreshes the field on screen.
            if (null == this.getModel().getValue("adminorg")) {
                // 角色赋值行政组织
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                if (null != changeData.getNewValue()) {
                    this.getView().getModel().beginInit();
                    this.getModel().setValue("adminorg", newValue.getDynamicObject("adminorg"));
                    this.getView().getModel().endInit();
                    this.getView().updateView("adminorg");
                }
            }
        } else if ("adminorg".equals(key)) {
            // Any admin org change, including clearing it, empties the role, so a role belonging
            // to another org cannot stay selected.
            this.getModel().setValue("otherrole", null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The history rows are rebuilt from queries each time an employee is shown, so they are
        // dropped on close.
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
    }

    /**
     * 填充任职历史
     */
    private void fillEmpHistory(String number) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The current record id, the employee number and the parent's classify id are all passed
        // to the history query along with the field list.
        Long id = dataEntity.getLong("id");
        //查询员工任职历史
        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        DynamicObjectCollection empHistoryCol = otherRoleEmpService.queryEmpRoleByEmpNumber("id,adminorg,otherrole,ischarge,startdate,enddate,description,index", number, (Long)getView().getParentView().getFormShowParameter().getCustomParam("struct_project_classify_id"), id);

        String entityId = this.getView().getEntityId();
        String appId = this.getView().getFormShowParameter().getAppId();
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // Asks the HRCS permission service which org teams the current user may access for this
        // app and entity on the adminorg field. The fourth argument is passed exactly as written.
        AuthorizedOrgTeamResult permResult = (AuthorizedOrgTeamResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeams", new Object[]{RequestContext.get().getCurrUserId(), appInfo.getId(), entityId, "47150e89000000ac", "adminorg"});

        List< DynamicObject > empHistoryList;
        // Without full org permission, only history rows whose adminorg is in the permitted list
        // are kept. That list is keyed by the id of the haos_structure whose otclassify equals the
        // parent's classify id; with no such structure or list, no row is kept. With full
        // permission, every row is kept.
        if (!permResult.isHasAllOrgPerm()) {
            Map<Long, List<Long>> hasPermOrgTeamMap = permResult.getHasPermOrgTeamMap();
            DynamicObject structure = QueryServiceHelper.queryOne("haos_structure", "id", new QFilter[]{new QFilter("otclassify", "=", getView().getParentView().getFormShowParameter().getCustomParams().get("struct_project_classify_id"))});
            List<Long> permOrgIds = structure == null ? null : hasPermOrgTeamMap.get(structure.getLong("id"));
            // 有权限行政组织包含的任职历史
            empHistoryList = empHistoryCol.stream().filter(t -> permOrgIds != null && permOrgIds.contains(t.getLong("adminorg"))).collect(Collectors.toList());
        } else {
            // 拥有全部组织权限时查询所有
            empHistoryList = empHistoryCol.stream().collect(Collectors.toList());
        }

        // 查询员工电话
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter[]{new QFilter("number", "=", number)});
        // The phone comes from the bos_user whose number equals the employee number. When there is
        // no such user, the phone field keeps its current value.
        if (null != user) {
            this.getModel().setValue("phone", user.getString("phone"));
        }

        // 构建员工历史数据
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();

        // All rows are created in one batch between beginInit and endInit, so no change event
        // fires for each cell. updateView afterwards makes the new rows visible.
        model.beginInit();
        // The field order here must match the value order in each addRow below: id goes to
        // entryboid, adminorg to enorgteam, otherrole to encustomorole, and so on through index to
        // enindex.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("entryboid",  new Object[0]);
        vs.addField("enorgteam",  new Object[0]);
        vs.addField("encustomorole",  new Object[0]);
        vs.addField("enischarge",  new Object[0]);
        vs.addField("enstartdate",  new Object[0]);
        vs.addField("ensysenddate",  new Object[0]);
        vs.addField("endescription",  new Object[0]);
        vs.addField("enindex",  new Object[0]);

        // Sorts the newest start date first, so a row starting on day 20 comes before one starting
        // on day 5.
        empHistoryList = empHistoryList.stream().sorted(Comparator.comparing(t -> t.getDate("startdate"), Comparator.reverseOrder())).collect(Collectors.toList());

        // 查询并构建任职历史行
        for (DynamicObject empHistory : empHistoryList) {
            vs.addRow(new Object[]{empHistory.getLong("id"), empHistory.getLong("adminorg"), empHistory.getLong("otherrole"), empHistory.getBoolean("ischarge"), empHistory.getDate("startdate"), empHistory.getDate("enddate"), empHistory.getString("description"), empHistory.getInt("index")});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes every F7 handled here opens a list form.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 其他角色
        if (key.equals("otherrole")) {
            // 获取行政组织
            DynamicObject org = (DynamicObject) this.getModel().getValue("adminorg");
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Roles are limited to the chosen admin org. When no org is chosen, they are limited
            // to roles whose source template's structure type equals the parent's classify id.
            if (null != org) {
                listFilterParameter.setFilter(new QFilter("adminorg.id", "=", org.getLong("id")));
            } else {
                // 行政组织未选择筛选架构类型
                Long classifyId = (Long)getView().getParentView().getFormShowParameter().getCustomParams().get("struct_project_classify_id");
                listFilterParameter.setFilter(new QFilter("sourcetpl.structtype", "=", classifyId));
            }
        // 行政组织
        } else if (key.equals("adminorg")) {
            // The org tree lists only enabled admin orgs, and AdminOrgF7CustomParam adds further
            // parameters taken from the parent view.
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("adminorg.enable", "=", "1"));
            AdminOrgF7CustomParam.setCustomParam(formShowParameter, getView().getParentView());
        // 人员
        } else if (key.equals("employee")) {
            // 权限控制
            AuthorizedOrgTeamResult permOrgResult = StructProjectPermUitl.getPermOrgResult(getView(), "haos_adminorgdetail", "boid");
            // 如果该角色没有所有架构的操作权限，则设置过滤
            if (!permOrgResult.isHasAllOrgPerm()) {
                Map<Long, List<Long>> hasPermOrgTeamMap = permOrgResult.getHasPermOrgTeamMap();
                // Permitted ids are read from the map entry under key 1010L and applied as an id
                // filter on the employee F7 tree. Users with full org permission get no filter.
                List<Long> permOrgIds = hasPermOrgTeamMap.get(1010L);
                // 添加过滤
                formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("id", "in", permOrgIds));
            }
        }
    }
}
