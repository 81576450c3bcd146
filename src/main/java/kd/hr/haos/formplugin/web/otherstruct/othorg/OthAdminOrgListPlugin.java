/*
 * Backs the list of organizations in an other-structure type, adding pre-checks, refreshes,
 * dialogs and computed count columns to the standard HR base-data list. Before each page is
 * packaged, it queries active roles and role-holding employees for the page's organization ids and
 * caches the counts. It then serves those counts per cell when the "rolecount" and "personcount"
 * columns are rendered. Clicking a count opens a modal role or person view keyed by the
 * organization id. The change button is gated by a single-selection check, an enabled check and a
 * modify-permission check. Closing the list inside "haos_structtypetab" also closes that parent
 * view.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.business.domain.otherstruct.service.OtherStructTypeService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 机构调整列表插件
 */
public final class OthAdminOrgListPlugin extends HRDataBaseList implements ItemClickListener, OthStructConstants {

    private static final Log LOGGER = LogFactory.getLog(OthAdminOrgListPlugin.class);

    /**
     * 变更
     */
    public static final String TBL_EDIT = "tbledit";
    public static final String CHANGE_PERM_ID = "4730fc9f000029ae";

    /**
     * Active-role count per organization id for the current page, rebuilt in beforePackageData and
     * read in packageData, so it only holds ids of the page being rendered.
     */
    private Map<Long, Integer> orgTeamRoleCountMap = new ConcurrentHashMap<>(16);
    /**
     * Distinct active-employee count per organization id for the current page, with the same
     * lifecycle as the role count map.
     */
    private Map<Long, Integer> orgTeamEmpCountMap = new ConcurrentHashMap<>(16);


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Stores "1" under the page-cache key "change" when the change button is clicked.
        if (TBL_EDIT.equals(key)) {
            // 标记为变更
            this.getView().getPageCache().put("change", "1");
        }
    }

    /**
     * Runs before the click is handled and cancels a change click in one of three cases: the
     * selection is not exactly one row, the organization is disabled, or the user lacks modify
     * permission. Other buttons pass through untouched.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        IFormView formView = this.getView();
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedData = billListAp.getSelectedRows();
        // 获取列表数据对象
        IListView listView = (IListView) this.getView();
        // 当前应用编码
        String appId = getView().getFormShowParameter().getAppId();
        // 模型实体标识
        String permEntityNumber = listView.getBillFormId();
        // 变更操作判断是否可修改
        if (HRStringUtils.equals(key, TBL_EDIT)) {
            // 判断是否仅选中了一条数据进行编辑操作
            if (listSelectedData.size() != 1) {
                formView.showTipNotification(ResManager.loadKDString("仅能选择一条数据进行变更。", "CustAdminOrgTeamListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 获取当前选中的数据行
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            // 获取当前选中的数据主键
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

            // 已停用的组织不允许变更
            OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
            // Reloads the organization by primary key so the enable flag is current; the string
            // "0" means disabled, and any other value lets the check pass.
            DynamicObject otherOrg = otherAdminOrgService.getOtherAdminOrgData(primaryKeyValue);
            if ("0".equals(otherOrg.getString("enable"))) {
                formView.showTipNotification(ResManager.loadKDString("组织已停用，不能进行变更。", "OthAdminOrgListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The entity's localized display name only fills the %1$s placeholder of the
            // permission error message.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(permEntityNumber);
            String displayName = dataEntityType.getDisplayName().getLocaleValue();

            // 查询当前用户是否有当前实体的修改权限，无权限给予提示
            boolean hasModifyPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    appId,
                    permEntityNumber, "4715a0df000000ac");
            // Missing permission cancels the click; nothing runs after this check, so the earlier
            // checks keep their own returns.
            if(!hasModifyPermission) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。",
                                "OthAdminOrgListPlugin_3", "hrmp-haos-formplugin", new Object[]{}),
                        displayName));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Refreshes the list after enable or disable so the changed status is shown. After a
     * successful "donothing_ot_addbyorg" it opens the add-from-administrative-organization page in
     * a new main tab. A failed or null result opens nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        LOGGER.info("afterDoOperation operateKey:{}", operateKey);
        OperationResult operationResult = args.getOperationResult();
        IListView listView = (IListView) this.getView();
        switch (operateKey) {
            case "enable":
            case "disable":
                // 执行了操作后，直接刷当前界面
                listView.invokeOperation("refresh");
                break;
            case "donothing_ot_addbyorg":
                if (operationResult != null && operationResult.isSuccess()) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("haos_othaddbyorg");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Deriving the page id from the list's page id ties the add page to this list
                    // instance; a list with page id "p1" opens "haos_othaddbyorg_p1".
                    formShowParameter.setPageId("haos_othaddbyorg_" + listView.getPageId());
                    //从列表传参数
                    FormShowParameter listFormShowParameter = listView.getFormShowParameter();
                    formShowParameter.setCustomParam("struct_project_ids", listFormShowParameter.getCustomParam("struct_project_ids"));

                    //获取左侧树中选中的节点的行政组织
                    ITreeModel treeModel = listView.getTreeListView().getTreeModel();
                    // Passes the display text of the tree node currently selected on the left, not
                    // its id, as "adminorg".
                    TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
                    formShowParameter.setCustomParam("adminorg", treeNode.getText());
                    formShowParameter.setCustomParam("entitytype.number", listView.getBillFormId());
                    formShowParameter.setHasRight(true);
                    // The structure type id comes from the list's own custom parameter. It is cast
                    // to Long to load the type's name for the caption, so the parameter must hold
                    // a Long.
                    Object structTypeId = this.getView().getFormShowParameter().getCustomParam("struct_project_classify_id");
                    formShowParameter.setCustomParam("structproject", structTypeId);

                    OtherStructTypeService structTypeService = new OtherStructTypeService();
                    DynamicObject structTypeDyo = structTypeService.getStructTypeDataById((Long)structTypeId, "id,name");
                    formShowParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("从行政组织添加-%s", "OthAdminOrgListPlugin_0", "hrmp-haos-formplugin", new Object[]{}), structTypeDyo.getString("name")));
                    listView.showForm(formShowParameter);
                } else {
                    return;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Handles hyperlinks on the two count columns, using the focused row's primary key as the
     * organization id. Other hyperlink fields keep their default behaviour.
     */
    @SuppressWarnings("Duplicates")
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Long primaryKeyValue = (Long)list.getFocusRowPkId();
        switch (fieldName) {
            case "rolecount":
                this.showRoleOrPersonViewList(primaryKeyValue, "haos_othroleview");
                // Cancelling stops the default hyperlink handling so only the modal view opens.
                args.setCancel(true);
                break;
            case "personcount":
                this.showRoleOrPersonViewList(primaryKeyValue, "haos_othemproleorgrelview");
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * 打开角色或人员视图
     *
     * @param orgTeamId 组织id
     * @param formId    视图id
     */
    @SuppressWarnings("Duplicates")
    private void showRoleOrPersonViewList(Long orgTeamId, String formId) {
        // Opens the role or person view read-only and modal, passing the organization id as
        // "adminorg" and the target form id as "formId". It forwards "numberprefix", which
        // OthOrgRoleEmpRelViewPlugin reads to choose the detail form.
        IFormView view = this.getView();
        FormShowParameter thisFormShowParameter = view.getFormShowParameter();
        Object customParam = thisFormShowParameter.getCustomParam("numberprefix");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("adminorg", orgTeamId);
        formShowParameter.setCustomParam("formId", formId);
        formShowParameter.setCustomParam("numberprefix", customParam);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Runs once per page before cells are packaged, issuing one role query and one employee query
     * for all row ids instead of one per cell.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection rows = event.getPageData();
        // An empty page leaves the previous maps in place, which is harmless because no cells will
        // read them.
        if (rows.isEmpty()) {
            return;
        }
        // Example: a page with rows 11, 12 and 13 yields the list [11, 12, 13], used for both
        // queries.
        List<Long> orgTeamIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        this.orgTeamRoleCountMap = countByOrgForRoleIds(orgTeamIds);
        this.orgTeamEmpCountMap = countByOrgForPersonIds(orgTeamIds);
    }

    /**
     * Called per cell and relies on beforePackageData having filled the maps for this page.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        final DynamicObject rowData = event.getRowData();
        if (HRStringUtils.equals("rolecount", fieldKey)) {
            Integer roleCount = this.orgTeamRoleCountMap.get(rowData.getLong("id"));
            // An organization with no qualifying roles has no map entry and shows 0 instead of a
            // blank. An entry of 3 shows 3.
            event.setFormatValue(roleCount != null ? roleCount : 0);
        } else if (HRStringUtils.equals("personcount", fieldKey)) {
            Integer personCount = this.orgTeamEmpCountMap.get(rowData.getLong("id"));
            event.setFormatValue(personCount != null ? personCount : 0);
        }
    }

    /**
     * Counts, per organization id, role rows whose organization is enabled and whose end date is
     * later than now. A null or empty query result yields an empty map.
     */
    public Map<Long, Integer> countByOrgForRoleIds(List<Long> orgTeamIds) {
        OtherRoleEmpService roleEmpService = new OtherRoleEmpService();
        DynamicObjectCollection orgTeamRoles = roleEmpService.queryRoleData(orgTeamIds,
                "id,adminorg.id,adminorg.enable,businessstatus,enddate");
        if (orgTeamRoles != null && !orgTeamRoles.isEmpty()) {
            // A role with a null end date is dropped, not treated as open-ended. Rows are grouped
            // by "adminorg.id" into sets, and each set's size becomes the count.
            return orgTeamRoles.stream().filter(data -> "1".equals(data.getString("adminorg.enable")))
                    .filter(data -> data.getDate("enddate") != null && data.getDate("enddate").after(HRDateTimeUtils.getNowDate()))
                    .collect(Collectors.groupingBy(orgTeamRole -> orgTeamRole.getLong("adminorg.id"), Collectors.toSet()))
                    .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().size()));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Counts, per organization id, distinct employees holding roles whose organization is enabled,
     * with business status "1" and an end date later than now. A null or empty query result yields
     * an empty map.
     */
    public Map<Long, Integer> countByOrgForPersonIds(List<Long> orgTeamIds) {
        OtherRoleEmpService roleEmpService = new OtherRoleEmpService();
        DynamicObjectCollection orgPersons = roleEmpService.queryRoleEmpData(orgTeamIds,
                "employee,employee.id,adminorg.id,adminorg.enable,businessstatus,enddate");
        if (orgPersons != null && !orgPersons.isEmpty()) {
            // The business-status filter calls equals on the field value, so that field must be
            // non-null for every row that passes the enable filter.
            Map<Long, List<DynamicObject>> orgTeamRoleMap = orgPersons
                    .stream().filter(data -> "1".equals(data.getString("adminorg.enable")))
                    .filter(data -> data.getString("businessstatus").equals("1"))
                    .filter(data -> data.getDate("enddate") != null && data.getDate("enddate").after(HRDateTimeUtils.getNowDate()))
                    .collect(Collectors.groupingBy(orgTeamRole -> orgTeamRole.getLong("adminorg.id"), Collectors.toList()));
            // Example: rows for employees 5, 5 and 7 in one organization give 2, because the
            // second 5 is already in the set; rows without an employee (id 0) count for nobody.
            return orgTeamRoleMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                List<DynamicObject> employees = entry.getValue();
                int count = 0;
                Set<Long> employeeIds = new HashSet<>(employees.size());
                for (DynamicObject employee : employees) {
                    long employeeId = employee.getLong("employee.id");
                    if (employeeId != 0 && !employeeIds.contains(employeeId)) {
                        count++;
                    }
                    if (employeeId != 0) {
                        employeeIds.add(employeeId);
                    }
                }
                return count;
            }));
        }
        return Collections.emptyMap();
    }


    /**
     * 上级组织F7传递架构参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For the parent-organization filter F7 only, it forwards the structure ids and the
        // classify id. OtherOrgF7FastFilter reads the "struct_project_classify_id" key to limit
        // choices to this structure type.
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        if (HRStringUtils.equals(name, "parentothorg.name")) {
            Map<String, Object> customParams = new HashMap<>(2);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            customParams.put("struct_project_ids", formShowParameter.getCustomParam("struct_project_ids"));
            customParams.put("struct_project_classify_id", formShowParameter.getCustomParam("struct_project_classify_id"));
            args.setCustomParams(customParams);
        }
    }

    /**
     * When the list is embedded in "haos_structtypetab", closing it also closes that parent.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && "haos_structtypetab".equals(parentView.getEntityId())) {
            // 关闭维护视图
            parentView.invokeOperation("close");
            // The close is queued on the parent view. Sending the parent's form action with this
            // response delivers it to the client.
            getView().sendFormAction(parentView);
        }
    }

}
