/*
 * Manages a list of roles grouped under a tree of organizations, keyed throughout by the id of the
 * currently selected tree node. Clicking the add item is cancelled unless the user has
 * all-organization permission or the node is among the permitted organizations of the structure
 * matched by the page's classify id. After the add operation runs, a disabled organization is
 * rejected; otherwise a modal template picker opens. When the picker returns a list of template
 * ids, one role per template is built for that node, saved in one batch, and the list refreshed.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.otherstruct.helper.CustomStructHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.business.domain.otherstruct.util.StructErrorMsgUtil;
import kd.hr.haos.business.domain.otherstruct.util.StructProjectPermUitl;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 其他结构角色列表插件
 */
public final class OthRoleListPlugin extends HRDataBaseList implements ItemClickListener, OthStructConstants {

  /**
   * Keys compared against toolbar item and operation keys; ADDHASROLE is checked both as an item
   * key in beforeItemClick and as an operation key in afterDoOperation.
   */
  public static final String MODIFY = "modify";
  public static final String ADDHASROLE = "addhasrole";
  public static final String TBLEDIT = "tbledit";

  // 添加自模板值
  public static final String ADD_FROM_TPL = "addFromTpl";
  // 添加保存服务
  public static final String SAVE = "save";

  /**
   * @Description 添加角色操作后校验组织是否停用，未停用则打开角色模板选择弹窗
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // Only the add operation is handled; a click cancelled in beforeItemClick never reaches this
    // point.
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if (ADDHASROLE.equals(operateKey)) {
      Long orgId = getCurrentNodeId();
      OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
      DynamicObject org = otherAdminOrgService.getOtherAdminOrgDataById(orgId);
      // The enable flag of the current organization decides the outcome: a disabled organization
      // only gets an error message and no picker opens.
      if(!org.getBoolean("enable")) {
        this.getView().showErrorNotification(ResManager.loadKDString("停用组织不能添加角色", "OthRoleListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
      }else {
        openAddFromOthRoleTpl();
      }
    }
  }

  /**
   * Cancels toolbar clicks that must not proceed; setCancel(true) stops the item's operation from
   * running.
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    String key = evt.getItemKey();
    if (TBLEDIT.equals(key)) {
      ListSelectedRowCollection selectedRows = this.getSelectedRows();
      // Zero or several selected rows both cancel the edit, since the change applies to exactly
      // one record.
      if (selectedRows.size() != 1) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行变更",
            "OthRoleListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
        evt.setCancel(true);
        return;
      }
      IListView listView= (IListView)this.getView();
      String appId = listView.getFormShowParameter().getAppId();
      String billFormId = listView.getBillFormId();
      // Checks the current user against a fixed permission item for this list's app and bill form;
      // the entity display name is loaded before the branch only to fill the %1$s placeholder of
      // the error text.
      boolean hasPermission = PermissionServiceHelper.checkPermission(
          RequestContext.get().getCurrUserId(),
          appId, billFormId, "4715a0df000000ac");
      MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
      String displayName = dataEntityType.getDisplayName().getLocaleValue();
      if(!hasPermission){
        this.getView().showErrorNotification(
            String.format(ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。", "OthRoleListPlugin_4",
                "hrmp-haos-formplugin", new Object[0]),displayName));
        evt.setCancel(true);
      }
    } else if (ADDHASROLE.equals(key)) {
      // The classify id is read from the page's custom parameters and cast directly to Long.
      Long classifyId = (Long)this.getView().getFormShowParameter().getCustomParam("struct_project_classify_id");
      Long orgId = getCurrentNodeId();
      IListView listView= (IListView)this.getView();
      AuthorizedOrgTeamResult permOrgResult = StructProjectPermUitl.getPermOrgResultFormNew(listView,  listView.getBillFormId(), "adminorg");
      // Users holding permission over all organizations skip the membership test entirely.
      boolean hasAllOrgPerm=permOrgResult.isHasAllOrgPerm();
      //不含所有权限
      if(!hasAllOrgPerm) {
        Map<Long, List<Long>> hasPermOrgTeamMap=permOrgResult.getHasPermOrgTeamMap();
        // The structure whose otclassify equals the classify id supplies the key into the map of
        // permitted organizations per structure; e.g. if the map holds structure 10 with
        // organizations 1 and 2 and the node is 3, the add is cancelled, as it is when there is
        // no such structure or list.
        DynamicObject structure = QueryServiceHelper.queryOne(
            "haos_structure", "id", new QFilter[] {
                new QFilter("otclassify", "=", classifyId)});
        List<Long> permOrgIds=structure == null ? null : hasPermOrgTeamMap.get(structure.getLong("id"));
        if (permOrgIds == null || !permOrgIds.contains(orgId)) {
          this.getView().showErrorNotification(
              ResManager.loadKDString("无该组织的权限，不能添加角色。", "OthRoleListPlugin_6",
                  "hrmp-haos-formplugin", new Object[0]));
          evt.setCancel(true);
        }
      }
    }
  }

  /**
   * @Description 打开选择弹窗
   */
  private  void openAddFromOthRoleTpl(){
    // The current node goes in as orgId and the classify id as structtypeId; the close callback
    // tagged ADD_FROM_TPL routes the picker's result back to closedCallBack.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("haos_addfromothroletpl");
    showParameter.setCustomParam("orgId",getCurrentNodeId());
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    long structProjectId = CustomStructHelper.getOtClassifyId(this.getView().getFormShowParameter());
    showParameter.setCustomParam("structtypeId", structProjectId);
    showParameter.setCloseCallBack(new CloseCallBack(this, ADD_FROM_TPL));
    this.getView().showForm(showParameter);
  }

  /**
   * @Description 弹窗多选返回返回后保存数据
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // Only returns tagged ADD_FROM_TPL whose data is a List are processed; any other return value,
    // such as null, does nothing.
    String actionId = closedCallBackEvent.getActionId();
    if (StringUtils.equals(actionId, ADD_FROM_TPL)) {
      Object returnData = closedCallBackEvent.getReturnData();
      if (returnData instanceof List) {
        Long orgId = getCurrentNodeId();
        List<Long> roleTplIds = (List<Long>)returnData;
        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        DynamicObject[] othRoleTplCol = otherRoleEmpService.loadRoleTplByIds("name,id,number", roleTplIds);
        // Fetches just the one highest index among this organization's roles with businessstatus 1
        // so new roles continue the sequence; with no such role the sequence starts from 0.
        DynamicObjectCollection maxIndexRole = QueryServiceHelper.query("haos_othrole",
            "index",
            new QFilter[] {
               new QFilter("adminorg.id", "=", orgId),
                new QFilter("businessstatus", "=", "1")},
               "index desc",
               1);
        DynamicObject org = new OtherAdminOrgService().getOtherAdminOrgDataById(orgId);
        int maxIndex = maxIndexRole.isEmpty() ? 0 : maxIndexRole.get(0).getInt("index");
        long currUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> roleList = new ArrayList<>(othRoleTplCol.length);
        IListView listView = (IListView)this.getView();
        Date nowDate = HRDateTimeUtils.getNowDate();
        for(DynamicObject othRoleTpl : othRoleTplCol) {
          String number = othRoleTpl.getString("number");
          long tplId = othRoleTpl.getLong("id");
          DynamicObject othRole = BusinessDataServiceHelper.newDynamicObject(listView.getBillFormId());
          othRole.set("name", othRoleTpl.get("name"));
          othRole.set("number",number);
          othRole.set("sourcetpl_id",tplId);
          // Pre-increment gives consecutive indexes: with a current maximum of 4 and three
          // templates, the new roles get 5, 6 and 7 in template order.
          othRole.set("index",++maxIndex);
          othRole.set("adminorg",org);
          othRole.set("startdate",nowDate);
          othRole.set("businessstatus", "1");
          othRole.set("createtime",nowDate);
          othRole.set("creator_id",currUserId);
          othRole.set("modifier_id",currUserId);
          othRole.set("modifytime",nowDate);
          othRole.set("initdatasource","0");
          roleList.add(othRole);
        }
        // All new roles go through a single local save call; failure shows the collected error
        // message, success shows a notice and refreshes the list, and a null result shows nothing.
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation(SAVE, roleList.toArray(new DynamicObject[0]), OperateOption.create());
        if (null != operationResult && !operationResult.isSuccess()) {
          this.getView().showErrorNotification(StructErrorMsgUtil.getErrorMsg(operationResult));
        } else if (null != operationResult && operationResult.isSuccess()) {
          this.getView().showSuccessNotification(
              ResManager.loadKDString("保存成功", "OthRoleListPlugin_5", "hrmp-haos-formplugin", new Object[0]));
          this.getView().invokeOperation("refresh");
        }
      }
    }
  }

  /**
   * @Description 组织字段F7选择时传递结构方案参数
   */
  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    // Only the organization filter field gets extra parameters; the structure project ids and
    // classify id are copied from this page's own parameters so the F7 picker can use them.
    super.filterContainerBeforeF7Select(args);
    String name = args.getFieldName();
    if (StringUtils.equals(name, "adminorg.id")) {
      Map<String, Object> customParams = new HashMap<>(2);
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      customParams.put("struct_project_ids",
          formShowParameter.getCustomParam("struct_project_ids"));
      customParams.put("struct_project_classify_id",
          formShowParameter.getCustomParam("struct_project_classify_id"));
      args.setCustomParams(customParams);
    }
  }

  /**
   * 获取树节点ID
   *
   * @return 当前选中树节点ID
   */
  private Long getCurrentNodeId() {
    // Locates the selected node from the tree's root and parses its string id as a long, so the
    // node id must be numeric.
    IListView listView = (IListView)this.getView();
    ITreeModel treeModel = listView.getTreeListView().getTreeModel();
    TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
    return Long.parseLong(treeNode.getId());
  }

  /**
   * 角色列表关闭时一并关闭父页面
   */
  public void beforeClosed(BeforeClosedEvent event) {
    // When this list sits inside a haos_structtypetab page, closing it also closes that parent;
    // sendFormAction pushes the parent's pending close action to the client.
    super.beforeClosed(event);
    IFormView parentView = this.getView().getParentView();
    if(parentView!=null && "haos_structtypetab".equals(parentView.getEntityId()) ) {
      parentView.invokeOperation("close");
      this.getView().sendFormAction(parentView);
    }
  }
  public void setFilter(SetFilterEvent e) {
    // Sorting by organization sort code, then index, then number keeps each organization's roles
    // together in index order.
    super.setFilter(e);
    e.setOrderBy("adminorg.sortcode asc,index asc,number asc");
  }
}
