/*
 * Drives a two-tree editor that copies administrative organizations (left tree, org_tree) into a
 * custom structure (right tree, other_tree) of the structure type passed in the custom parameter
 * structproject. beforeBindData loads both trees in parallel on a shared pool. btn_addnode checks
 * the selections in checkAdd, runs a trial addnodehr operation in addNodeValidator, and then hands
 * the nodes to the right tree's view object. On btnsave, beforeDoOperation blocks the save when
 * nothing changed or the permission check fails. afterDoOperation then turns the view's change
 * list and the page-cached node data into new haos_othadminorg_<suffix> records, renames codes
 * that already exist, saves them, refreshes the parent list and closes. The page-cache keys
 * struct_project_date and close_confirmed_cache_key link beforeClosed's unsaved-changes prompt
 * with confirmCallBack.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.otherstruct.helper.CustomStructHelper;
import kd.hr.haos.business.domain.otherstruct.helper.QFilterHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.business.domain.otherstruct.util.StructErrorMsgUtil;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.common.constants.customstruct.CustomOrgTeamAddByOrgConstants;
import kd.hr.haos.common.constants.otherstruct.StructTypeConstant;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 从行政新增
 *
 */
public final class OtherOrgAddByOrgEditPlugin extends HRDataBaseEdit implements StructProjectConstants, StructTypeConstant,
        CustomOrgTeamAddByOrgConstants, TreeNodeDragListener, TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(OtherOrgAddByOrgEditPlugin.class);
    /**
     * Static, so all open instances of this form share these two threads; beforeBindData submits
     * exactly two tasks, so both trees can load at the same time.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(OtherOrgAddByOrgEditPlugin.class.getName(), 2);
    /**
     * Property keys of the two tree checkboxes; propertyChanged maps orgcheckbox to org_tree and
     * the other key to other_tree.
     */
    private static final List<String> checkBoxList = Arrays.asList("orgcheckbox", "othercheckbox");

    /**
     * 自定义架构的节点的序列号增长方式
     */
    public final static String STR_FIX = "_1";

    /**
     * Sends labelShowType 1 to both tree controls while the view is being set up, before any data
     * is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        addLabelShowTypeAction("org_tree");
        addLabelShowTypeAction("other_tree");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Of these keys, click handles only clean_org and clean_struct, and beforeClick handles
        // btn_addnode and btn_delnode.
        addClickListeners("org_tree_filter", "struct_tree_filter", "clean_org", "clean_struct",
                "btn_addnode", "btn_delnode", "add_org",
                "retract", "expand", "vectorap_retract", "vectorap_expand");
        // 对header上搜索栏加上键盘事件
        addSearchControlListener();
        // 添加树节点拖拽监听器
        TreeView otherTree = this.getControl("other_tree");
        otherTree.addTreeNodeDragListener(this);
        // 行政组织树添加拖拽监听器，自定义树添加点击监听器

        TreeView orgTree = this.getControl("org_tree");
        // Drag events from either tree go to the same treeNodeDragged, which always forwards them
        // to the right tree's view object.
        orgTree.addTreeNodeDragListener(this);
        otherTree.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(final EventObject evt) {

        IFormView formView = getView();
        // Starts the disabled-org flag at "false" on every bind; propertyChanged rewrites this key
        // when chkshowdisable changes, before it rebuilds the org tree.
        formView.getPageCache().put("chkshowdisableorg_tree_filter", "false");
        // 获取架构Id
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // Unboxing cast: the parameter must be present and must be a Long, otherwise this throws
        // before any tree is loaded.
        long structProjectId = (long) formShowParameter.getCustomParam("structproject");
        IDataModel dataModel = this.getModel();
        dataModel.setValue("structproject", CustomStructHelper.getStructProjectId(formShowParameter));
        // When this name is non-empty, the right tree searches for it right after it loads, so the
        // node the form was opened for is shown.
        String currentNodeName = (String) formShowParameter.getCustomParam("adminorg");

        Future<Boolean> orgTreeFuture = null;
        Future<Boolean> otherTreeFuture = null;
        boolean treeInitSuccess = false;

        try {
            // Each task catches its own exception and returns FALSE, so a failure reaches this
            // thread through the Boolean from get instead of an ExecutionException.
            orgTreeFuture = THREAD_POOL.submit(() -> {
                try {
                    CustomOrgStructTreeView orgStructTreeView = getOrgStructTreeView(true);
                    orgStructTreeView.initTree();
                    return Boolean.TRUE;
                } catch (Exception e) {
                    LOGGER.error("init org struct view error", e);
                    return Boolean.FALSE;
                }
            });

            otherTreeFuture = THREAD_POOL.submit(() -> {
                try {
                    OrgStructTreeView customStructTreeView = getCustomStructTreeView(true);
                    customStructTreeView.initTree();
                    if (StringUtils.isNotEmpty(currentNodeName)) {
                        customStructTreeView.search(currentNodeName);
                    }
                    return Boolean.TRUE;
                } catch (Exception e) {
                    LOGGER.error("init other org struct view error", e);
                    return Boolean.FALSE;
                }
            });

            // 等待任务完成，设置超时时间300秒
            boolean orgSuccess = orgTreeFuture.get(300, TimeUnit.SECONDS);
            // This wait starts only after the first get returns, so in the worst case the thread
            // waits up to about 600 seconds in total, not 300.
            boolean otherSuccess = otherTreeFuture.get(300, TimeUnit.SECONDS);
            if (!orgSuccess || !otherSuccess) {
                // Thrown inside the try, so the generic catch below only logs it; binding then
                // goes on and the label is still set, even if the trees are only partly loaded.
                throw new KDBizException("init tree error");
            }
            treeInitSuccess = true;

        } catch (TimeoutException e) {
            LOGGER.error("加载树超时", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("树加载被中断", e);
        } catch (Exception e) {
            LOGGER.error("加载树发生未知错误", e);
        } finally {
             // Futures are cancelled only when the trees did not both load; cancel(true)
             // interrupts a task that is still running, and a finished task is left alone.
             if (!treeInitSuccess) {

                if (orgTreeFuture != null && !orgTreeFuture.isDone()) {
                    orgTreeFuture.cancel(true);
                }
                if (otherTreeFuture != null && !otherTreeFuture.isDone()) {
                    otherTreeFuture.cancel(true);
                }
            }
        }

        // Runs after the tree loading whether or not that succeeded; the label shows the name of
        // the haos_structtype row whose id is the structproject parameter.
        Label otherLap = (Label) formView.getControl("otherlap");
        // 架构名称
        DynamicObject structType = QueryServiceHelper.queryOne("haos_structtype", "id,name",
                new QFilter("id", "=", structProjectId).toArray());
        if (structType == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到架构类型，请联系管理员。", "OtherOrgAddByOrgEditPlugin_0",
                    "hrmp-haos-formplugin",  new Object[0]));
        }
        otherLap.setText(structType.getString("name"));
    }

    /**
     * continue_close comes from the prompt in beforeClosed; btn_delnode on Yes removes the
     * selected right-tree nodes through a fresh view object.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (HRStringUtils.equals(callBackId, "continue_close") && evt.getResult() == MessageBoxResult.Yes) {
            IFormView formView = getView();
            IPageCache pageCache = formView.getPageCache();
            pageCache.remove("struct_project_date");
            FormShowParameter showParameter = formView.getFormShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            // Must be set before close() because close runs beforeClosed again, which returns
            // early only when it sees "true"; without it the prompt would reappear.
            pageCache.put("close_confirmed_cache_key", "true");
            formView.close();
        } else if(HRStringUtils.equals(callBackId, "btn_delnode") && evt.getResult() == MessageBoxResult.Yes) {
            deleteNodes(getCustomStructTreeView(false));
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read, as a Boolean; setCcn writes it as ccn,
        // with cpn false, into the chosen tree's control metadata.
        if (checkBoxList.contains(name)) {
            String treeName = "orgcheckbox".equals(name) ? "org_tree" : "other_tree";
            // 多选框改变
            setCcn((Boolean) args.getChangeSet()[0].getNewValue(), treeName);
        } else if ("bsed".equals(name)) {
            // Any change to the effective date marks the form dirty, so beforeClosed prompts even
            // when no tree node has changed.
            this.getView().getPageCache().put("struct_project_date", "true");
        } else if ("chkshowdisable".equals(name)) {
            Boolean checkShowDisable = (Boolean) args.getChangeSet()[0].getNewValue();
            // The cache is written before the tree is cleared and rebuilt, so the rebuild through
            // a new view object runs after the flag has its new value.
            this.getPageCache().put("chkshowdisableorg_tree_filter", Boolean.toString(checkShowDisable));
            TreeView orgTreeView = (TreeView) this.getControl("org_tree");
            orgTreeView.deleteAllNodes();
            this.getOrgStructTreeView(false).initTree();
        }
    }

    /**
     * Clears the checks of the selected nodes in one tree; with nothing selected it returns
     * without touching the control.
     */
    @Override
    public void click(final EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (HRStringUtils.equals("clean_org", key) || HRStringUtils.equals("clean_struct", key)) {
            TreeView treeView = HRStringUtils.equals("clean_org", key) ? (TreeView) this.getControl("org_tree") : (TreeView) this.getControl("other_tree");
            List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
            if (CollectionUtils.isEmpty(selectIds)) {
                return;
            }
            treeView.uncheckNodes(selectIds);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // A new view object is built on every click; both branches below use this one instance.
        OrgStructTreeView customStructTreeView = getCustomStructTreeView(false);
        switch (key){
            case "btn_addnode":
                // 添加行政组织至自定义树
                TreeView orgTreeView = (TreeView) this.getControl("org_tree");
                TreeView othOrgTreeView = (TreeView) this.getControl("other_tree");
                if (checkAdd(customStructTreeView, orgTreeView)) {
                    evt.setCancel(true);
                    return;
                }
                // 获取选中的行政组织信息
                List<String> selectedList = orgTreeView.getTreeState().getSelectedNodeId();
                // The validator runs before addNodes; if the trial operation fails it clears
                // selectedList, and because addNodes and uncheckNodes get that same list object,
                // they then receive an empty list.
                addNodeValidator(orgTreeView, othOrgTreeView, selectedList);
                customStructTreeView.addNodes(selectedList, orgTreeView);
                orgTreeView.uncheckNodes(selectedList);
                break;

            case "btn_delnode":
                if (checkDelete(customStructTreeView)) {
                    evt.setCancel(true);
                    break;
                }
                deleteNodes(customStructTreeView);
                break;
        }
    }

    /**
     * 新增组织前执行addnodehr操作进行校验，失败时清空选中列表并提示
     */
    private void addNodeValidator(TreeView orgTreeView, TreeView othOrgTreeView, List<String> selectedList) {
        // 要新增的id
        List<Long> idSet = selectedList.stream().map(Long::valueOf).collect(Collectors.toList());
        // Node maps carry at least id, parentid and text, which are read below.
        List<Map<String, Object>> selectedNodes = orgTreeView.getTreeState().getSelectedNodes();

        // 右树已选的组织id
        List<String> othOrgSelectedList = othOrgTreeView.getTreeState().getSelectedNodeId();
        List<Long> othOrgIds = othOrgSelectedList.stream().map(Long::valueOf).collect(Collectors.toList());
        // One list holds both the right-tree parents and the nodes being added, so a single query
        // fetches every record that can be a parent or a source.
        othOrgIds.addAll(idSet);
        // 获取要新增的组织+右树已选的组织集合
        OtherAdminOrgService adminOrgService = new OtherAdminOrgService();
        DynamicObject[] otherAdminOrgDataMoreById = adminOrgService.getOtherAdminOrgDataMoreById(othOrgIds);
        // Keys are string ids so they match tree node ids; toMap has no merge function here, so a
        // duplicate id in the result throws IllegalStateException.
        Map<String, DynamicObject> otherAdminOrgDataForMap = Arrays.stream(otherAdminOrgDataMoreById).collect(Collectors.toMap(data -> data.getString("id"), data -> data));

        // 为选中节点添加level字段并按层级排序
        selectedNodes = addLevelInfo(selectedNodes);

        // 组织架构类型id
        long structProjectId = (long) getView().getFormShowParameter().getCustomParam("structproject");
        DynamicObject structProject = BusinessDataServiceHelper.loadSingle(structProjectId, "haos_structtype");
        // The suffix is lowercased to build the entity name; for example, suffix ABC gives
        // haos_othadminorg_abc. A null suffix throws NullPointerException.
        String numberPrefix = structProject.getString("metanumsuffix");
        // 行政DB实体表单名称
        String orgEntityName = String.format("%s_%s", "haos_othadminorg", numberPrefix.toLowerCase());

        // 生成ID
        List<DynamicObject> orgTeams = new ArrayList<>(selectedNodes.size());
        // An id is reserved for every selected node, but i advances only for nodes that are kept,
        // so skipped nodes leave unused ids at the end of the array.
        long[] orgTeamIds = ORM.create().genLongIds("haos_othadminorg", selectedNodes.size());
        int i = 0;
        Map<String, DynamicObject> parentLevelMap = new HashMap<>(selectedNodes.size());
        Date nowDate = HRDateTimeUtils.getNowDate();
        for (Map<String, Object> selectedNode : selectedNodes) {
            String adminOrgId = selectedNode.get("id").toString();
            // Selected orgs missing from the query result are skipped, so they get no record and
            // no entry in parentLevelMap.
            if (!otherAdminOrgDataForMap.containsKey(adminOrgId)) {
                continue;
            }
            DynamicObject orgTeam = BusinessDataServiceHelper.newDynamicObject(orgEntityName);
            int level = (int) selectedNode.get("level");
            String parentId = selectedNode.get("parentid").toString();
            String text = selectedNode.get("text").toString();
            DynamicObject parentDyn;
            // 选中节点中的顶层节点
            if (level == 0) {
                // 父级是已查到的组织则挂在其下，否则挂在右树第一个选中的组织下
                parentDyn = otherAdminOrgDataForMap.get(parentId) == null ? otherAdminOrgDataForMap.get(othOrgSelectedList.get(0)) == null ? new DynamicObject(orgTeam.getDynamicObjectType()) : otherAdminOrgDataForMap.get(othOrgSelectedList.get(0)) : otherAdminOrgDataForMap.get(parentId);
            } else {// 如果父级是刚刚新增的那么使用刚刚生成的数据
                // A deeper node's parent is the record built earlier in this loop for its
                // parentid; if that parent was skipped, an empty object is used.
                parentDyn = parentLevelMap.get(parentId) ==  null ? new DynamicObject(orgTeam.getDynamicObjectType()) : parentLevelMap.get(parentId);
            }
            LOGGER.info("需要添加节点的名称：{}，patentid：{}，id：{}", text, parentId, adminOrgId);

            DynamicObject adminOrgDyn = otherAdminOrgDataForMap.get(adminOrgId);
            orgTeam.set("id", orgTeamIds[i]);
            orgTeam.set("number", adminOrgDyn.get("number"));
            orgTeam.set("name", adminOrgDyn.get("name"));
            orgTeam.set("bsed", HRDateTimeUtils.truncateDate(nowDate));
            orgTeam.set("parentorg", parentDyn);
            orgTeam.set("parentothorg", parentDyn);
            orgTeam.set("otclassify", structProject);
            orgTeam.set("org", structProject.get("org"));
            orgTeam.set("bsed", nowDate);
            orgTeam.set("enable", "1");
            orgTeams.add(orgTeam);
            // The key is the source admin org id, because a child's parentid refers to that id;
            // that is how level > 0 nodes find the record made here.
            parentLevelMap.put(adminOrgDyn.getString("id"), orgTeam);
            i++;
        }

        // This operation's records are not kept or saved later; only its failure result is used to
        // block the add and explain why.
        OperateOption operateOption = OperateOption.create();
        // 不对创建做处理，因为通过行政组织添加仅仅是把行政组织移动到当前架构的虚拟树下
        operateOption.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("addnodehr",
                orgEntityName, orgTeams.toArray(new DynamicObject[0]), operateOption);
        // A null result counts as success, so the nodes are added.
        if (result != null && !result.isSuccess()) {
            LOGGER.error("行政组织添加失败：{}", StructErrorMsgUtil.getErrorMsg(result));
            selectedList.clear();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            // Non-empty messages are joined with CRLF; if every message is blank, the generic
            // localized text below is shown instead.
            String message = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).filter(StringUtils::isNotEmpty).collect(Collectors.joining("\r\n"));
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("操作失败，请联系管理员！", "OtherOrgAddByOrgEditPlugin_1",
                        "hrmp-haos-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(message);
        }
    }

    /**
     * 为列表中的每个Map节点添加level字段（表示层级深度，根节点为0）
     * 基于parentid关系逐级向上计算层级
     */
    public static List<Map<String, Object>> addLevelInfo(List<Map<String, Object>> nodes) {
        // 1. 将节点副本按id存入Map，便于快速查找父节点
        Map<String, Map<String, Object>> idToNode = new HashMap<>(nodes.size());
        for (Map<String, Object> node : nodes) {
            // Copies are keyed by id cast to String, so every id must be a String or this throws
            // ClassCastException; a repeated id keeps the last copy.
            idToNode.put((String) node.get("id"), new HashMap<>(node));
        }

        // 2. 遍历计算每个节点的层级
        List<Map<String, Object>> result = new ArrayList<>(nodes.size());
        for (Map<String, Object> originalNode : nodes) {
            // 为每个原始节点创建一个新的Map，并填充数据
            Map<String, Object> node= new HashMap<>(originalNode);
            String parentId = (String) node.get("parentid");
            int level = 0;
            // 如果父节点存在（parentid不是空字符串且父节点存在于Map中），逐级向上查找
            String tempParentId = parentId;
            // Counts how many ancestors are in the selection, stopping at the first parent that is
            // not. Example: A has parent X (not selected), B has parent A, C has parent B; the
            // levels come out 0, 1 and 2.
            while (tempParentId != null && !tempParentId.isEmpty() && idToNode.containsKey(tempParentId)) {
                level++;
                Map<String, Object> parent = idToNode.get(tempParentId);
                // 更新tempParentId为父节点的父节点ID，如果为空字符串则循环会结束
                tempParentId = (String) parent.get("parentid");
            }

            // 确保parentid为空或父节点不在列表中的节点层级为0
            if (parentId == null || parentId.isEmpty() || !idToNode.containsKey(parentId)) {
                level = 0;
            }

            // 添加层级字段
            node.put("level", level);
            result.add(node);
        }

        // 按层级升序排序，确保父节点在子节点之前
        result.sort((lastData, nextData) -> {
            Integer lastLevel = (Integer)lastData.get("level");
            Integer nextLevel = (Integer)nextData.get("level");
            return Integer.compare(lastLevel, nextLevel);
        });

        return result;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // For btnsave the save is cancelled either when the right tree has no pending changes or
        // when the user fails the permission check.
        if (HRStringUtils.equals(operateKey, "btnsave")) {
            // save
            IFormView formView = getView();
            OrgStructTreeView customStructTreeView = getCustomStructTreeView(false);
            List<OtherStructVO> otherStructVos = customStructTreeView.getOtherStructList();
            if (CollectionUtils.isEmpty(otherStructVos)) {
                formView.showTipNotification(ResManager.loadKDString("无信息修改，请确认。", "OtherOrgAddByOrgEditPlugin_2",
                        "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                String appId = formView.getFormShowParameter().getAppId();
                String permEntityNumber = this.getPermEntityNumber();
                // Permission is checked for the current user, the form's app and the entity number
                // from the custom parameter entitytype.number, using a fixed permission item id.
                boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, permEntityNumber, "3ZD+BCF49Q+6");
                // The display name is used only to fill the placeholder in the error text.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(permEntityNumber);
                String displayName = dataEntityType.getDisplayName().getLocaleValue();
                if (!hasPermission) {
                    formView.showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“从行政组织添加”权限，请联系管理员。",
                            "OtherOrgAddByOrgEditPlugin_3",
                            "hrmp-haos-formplugin", new Object[0]), displayName));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Runs only after a successful btnsave; a missing result or a failed one leaves the form
        // open without building records.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if (!HRStringUtils.equals(operateKey, "btnsave")) {
            return;
        }
        OrgStructTreeView customStructTreeView = getCustomStructTreeView(false);
        List<OtherStructVO> otherStructVos = customStructTreeView.getOtherStructList();
        if (CollectionUtils.isEmpty(otherStructVos)) {
            return;
        }
        // 变更记录是新增的数据
        List<OtherStructVO> vos = otherStructVos.stream().filter(vo -> vo.getChangeTypeId() == 1010L).collect(Collectors.toList());
        int size = vos.size();

        // 新增数据已经在架构中存在的上级节点组织
        Set<Long> parentIds = vos.stream().map(OtherStructVO::getParentId).collect(Collectors.toSet());
        // The map starts with the parents that already exist; the loop then adds each new record
        // under its orgId, so a child finds its parent only if the parent was processed earlier in
        // vos, otherwise parentorg is null.
        Map<Long, DynamicObject> parentNodeOrgTeamMap = queryByIds(new ArrayList<>(parentIds), "id");

        // 获取行政组织节点数据
        String newNodeInfoMapStr = getPageCache().get("newNodeInfo_cache_key");
        Map<String,Map<String, Object>> orgMap= SerializationUtils.fromJsonString(newNodeInfoMapStr, Map.class);

        // 创建行政组织信息的DynamicObject
        List<DynamicObject> orgTeams = new ArrayList<>(size);
        // 组织架构类型id
        long structProjectId = (long) getView().getFormShowParameter().getCustomParam("structproject");
        DynamicObject structProject = BusinessDataServiceHelper.loadSingle(structProjectId, "haos_structtype");// 获取行政组织数据的编号
        // Collects the non-null numbers of every cached org, including orgs without a 1010 change,
        // and checks them for duplicates against existing numbers.
        Set<String> numberCollect =  orgMap.values().stream().flatMap(data -> data.entrySet().stream()).filter(key -> "number".equals(key.getKey()) && key.getValue() != null).map(entry -> entry.getValue().toString()).collect(Collectors.toSet());
        // The map holds only numbers that need a new code; the loop uses the original number when
        // there is no entry.
        Map<String, String> renamedMap = generateUniqueNumberMappingsWrapper(numberCollect, structProject.getLong("id"));

        String numberPrefix = structProject.getString("metanumsuffix");
        // 行政DB实体表单名
        String orgEntityName = String.format("%s_%s", "haos_othadminorg", numberPrefix.toLowerCase());
        // 生成Id
        long[] orgTeamIds = ORM.create().genLongIds("haos_othadminorg", size);
        for (int i = 0; i < size; i++) {
            OtherStructVO vo = vos.get(i);
            DynamicObject orgTeam = BusinessDataServiceHelper.newDynamicObject(orgEntityName);
            orgTeams.add(orgTeam);
            long orgId = vo.getOrgId();
            long orgTeamId = orgTeamIds[i];
            orgTeam.set("id", orgTeamId);
            // 子节点需要获取刚生成的id
            parentNodeOrgTeamMap.put(orgId, orgTeam);

            Long parentId = vo.getParentId();
            DynamicObject parentOrgTeam = parentNodeOrgTeamMap.get(parentId);
            orgTeam.set("parentorg", parentOrgTeam);
            Map<String, Object> org = orgMap.get(String.valueOf(orgId));
            orgTeam.set("number", renamedMap.get(org.get("number")) == null ? org.get("number") : renamedMap.get(org.get("number")));
            orgTeam.set("name", org.get("name"));
            orgTeam.set("bsed", HRDateTimeUtils.getNowDate());
            // 挂在上级节点下
            orgTeam.set("parentorg", parentOrgTeam);
            orgTeam.set("parentothorg", parentOrgTeam);
            orgTeam.set("otclassify", structProject);
            orgTeam.set("org", structProject.get("org"));
            orgTeam.set("index", org.get("index"));
            orgTeam.set("bsed", HRDateTimeUtils.getNowDate());
            orgTeam.set("establishmentdate", HRDateTimeUtils.getNowDate());
            orgTeam.set("enable", "1");
            // 默认值2999-12-31
            orgTeam.set("bsled", AdaptHisUtil.getDate2999(null));
        }
        // 执行保存
        OperateOption operateOption = OperateOption.create();
        // 不对创建做处理，因为通过行政组织添加仅仅是把行政组织移动到当前架构的虚拟树下
        operateOption.setVariableValue("ishasright", "true");
        // ishasright=true is passed to the save operation, as in the trial addnodehr call.
        OperationResult result = OperationServiceHelper.executeOperate("save", orgEntityName, orgTeams.toArray(new DynamicObject[0]), operateOption);
        IFormView formView = getView();
        if (result.isSuccess()) {
            // 保存成功,刷新父列表
            IFormView parentView = formView.getParentView();
            // The parent list is refreshed, notified and logged only when this form was opened
            // from a ListView; the form closes after a successful save either way.
            if (parentView instanceof ListView) {
                IListView listView = (IListView) parentView;
                ITreeListView treeListView = listView.getTreeListView();
                treeListView.focusRootNode();
                IPageCache pageCache = parentView.getPageCache();
                // Drops the parent's cached root and long-number data and flags the tree condition
                // as changed before refreshing, so the tree is rebuilt from the new records.
                TreeTemplateHelper.removeRootAndStructLongNumberCache(pageCache);
                pageCache.put("treeConditionChanged", "true");
                treeListView.refresh();
                // 刷新列表并提示
                listView.invokeOperation("refresh");
                String opDescription = ResManager.loadKDString("保存成功。", "CustomOrgTeamAddByOrgEditPlugin_0",
                        "hrmp-haos-formplugin",
                        new Object[0]);
                listView.showSuccessNotification(opDescription);
                // This request belongs to the child form, so the parent list's pending UI updates
                // are pushed from here.
                formView.sendFormAction(listView);
                MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("保存", "OtherOrgAddByOrgEditPlugin_4",
                        "hrmp-haos-business");
                // The log entry is recorded under the form id haos_cusotaddbyorg, not this form's
                // own id.
                addOperateLog(operateKey, "haos_cusotaddbyorg", langEnumBridge);
            }
            IPageCache pageCache = formView.getPageCache();
            // Set before close so beforeClosed does not show the unsaved-changes prompt; the date
            // flag is cleared as well.
            pageCache.put("close_confirmed_cache_key", "true");
            pageCache.remove("struct_project_date");
            formView.close();
        } else {
            formView.showOperationResult(result);
        }
    }

    /**
     * 新增组织的编码去重逻辑，返回需要改名的编码映射
     * @param numbers 新增组织的编码
     * @param structTypeId 架构类型id
     * @return 原编码到新编码的映射
     */
    public static Map<String, String> generateUniqueNumberMappingsWrapper(Set<String> numbers, long structTypeId) {
        Map<String, String> renamedMap = new HashMap<>();
        // Passes a copy of the set as originalNumbers and the set itself as numbers, with
        // isFirstRecursion false, so only numbers already in the database get a new code.
        generateUniqueNumberMappings(new HashSet<>(numbers), numbers, renamedMap, false, structTypeId);
        return renamedMap;
    }

    private static void generateUniqueNumberMappings(Set<String> originalNumbers, Set<String> numbers, Map<String, String> renamedMap, boolean isFirstRecursion, long structTypeId) {
        if (numbers.isEmpty()) {
            return;
        }

        // 查询数据库中现有的所有编码
        DynamicObjectCollection existingOrgs = QueryServiceHelper.query("haos_othadminorg",
                "number",
                QFilterHelper.createValidHisCurrentDataFilter()
                        .and("otclassify.id", "=", structTypeId)
                        .toArray());
        Set<String> allExistingNumbers = existingOrgs.stream()
                .map(org -> org.getString("number"))
                .collect(Collectors.toSet());

        // 当前所有已存在的编码（包括数据库和原始编码）
        Set<String> occupiedNumbers = new HashSet<>(allExistingNumbers);
        // Candidates must avoid both existing database numbers and every number in the batch.
        occupiedNumbers.addAll(originalNumbers);

        for (String oldNumber : numbers) {
            boolean conflictsWithDB = allExistingNumbers.contains(oldNumber);
            // 检查是否与原始编码集合中的其他编码冲突
            boolean conflictsWithOriginal = originalNumbers.contains(oldNumber) && !oldNumber.equals(numbers.iterator().next());

            // With isFirstRecursion false, as the wrapper passes, a number gets a new code only
            // when the database already has it.
            if (conflictsWithDB || (isFirstRecursion && conflictsWithOriginal)) {
                StringBuilder newCode = new StringBuilder();
                if (isFirstRecursion) {
                    // 首次递归，追加新后缀
                    newCode.append(oldNumber).append(STR_FIX);
                } else {
                    // 尝试获取原始编码最后一段的数字进行+1
                    int lastUnderscore = oldNumber.lastIndexOf("_");
                    if (lastUnderscore == -1) {
                        // 没有下划线，追加新后缀
                        newCode.append(oldNumber).append(STR_FIX);
                    } else {
                        String lastPart = oldNumber.substring(lastUnderscore + 1);
                        try {
                            int suffix = Integer.parseInt(lastPart);
                            int newSuffix = suffix + 1;
                            String base = oldNumber.substring(0, lastUnderscore);
                            newCode.append(base).append("_").append(newSuffix);
                        } catch (NumberFormatException e) {
                            // 最后一段不是纯数字，追加新后缀
                            newCode.append(oldNumber).append(STR_FIX);
                        }
                    }
                }

                // 预处理：确保新编码不与 occupiedNumbers 冲突
                while (occupiedNumbers.contains(newCode.toString())) {
                    StringBuilder lastCode = new StringBuilder();
                    // 处理编码
                    int lastUnderscore = newCode.lastIndexOf("_");
                    if (lastUnderscore == -1) {
                        // No underscore: appending _1 gives the code an underscore, so the next
                        // pass of the loop can increase the trailing number.
                        newCode.append(STR_FIX);
                        continue;
                    }
                    String lastPart = newCode.substring(lastUnderscore + 1);
                    try {
                        int suffix = Integer.parseInt(lastPart);
                        int newSuffix = suffix + 1;
                        String base = newCode.substring(0, lastUnderscore);
                        newCode = lastCode.append(base).append("_").append(newSuffix);
                    } catch (NumberFormatException e) {
                        newCode.append(STR_FIX);
                    }
                }

                // Only conflicting numbers get an entry; numbers that are free stay out of the map
                // and keep their original value. The new code is occupied from now on, so a later
                // number cannot be given it too.
                renamedMap.put(oldNumber, newCode.toString());
                occupiedNumbers.add(newCode.toString());
            }
        }
    }


    /**
     * 记录操作日志
     * @param operationKey 操作标识
     * @param formId 表单id
     * @param opName 操作名称
     */
    public static void addOperateLog(String operationKey, String formId, MultiLangEnumBridge opName) {
        // The app id is resolved from the given form number, and the entry is recorded for the
        // current user with status "1".
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID(formId);
        appLogInfo.setOpName(operationKey, opName);
        appLogInfo.setStatus("1");
        service.addLog(appLogInfo);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        IFormView formView = getView();
        IPageCache pageCache = formView.getPageCache();
        // A close that was already confirmed or finished by a save goes through without asking
        // again.
        String closeConfirmed = pageCache.get("close_confirmed_cache_key");
        if (HRStringUtils.equals(closeConfirmed, "true")) {
            return;
        }
        String dateChg = pageCache.get("struct_project_date");
        OrgStructTreeView customStructTreeView = getCustomStructTreeView(false);
        List<OtherStructVO> otherStructVos = customStructTreeView.getOtherStructList();
        // Asks before closing when the effective date was changed or the right tree has pending
        // changes; the Yes answer comes back to confirmCallBack as continue_close.
        if (HRStringUtils.isNotEmpty(dateChg) || !CollectionUtils.isEmpty(otherStructVos)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            // The Cancel and Yes buttons are relabeled; the close is cancelled here and done again
            // only from the callback.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HRBaseDataCommonBillEdit_0",
                    "hrmp-hbp-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "HRBaseDataCommonBillEdit_1",
                    "hrmp-hbp-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = MessageFormat.format(ResManager.loadKDString(
                            "检测到您有更改内容，是否不保存直接退出？{0}"
                                    + "若不保存，将丢失这些更改。",
                            "HRBaseDataCommonBillEdit_2", "hrmp-hbp-formplugin", new Object[0]),
                    System.lineSeparator());
            formView.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            evt.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
        // Node ids are cast to String; the move is applied to a new right-tree view object even
        // when the drag started in the left tree.
        String nodeId = (String)treeNodeDragEvent.getNodeId();
        String toParentId = (String)treeNodeDragEvent.getToParentId();
        getCustomStructTreeView(false).treeNodeDragged(nodeId, toParentId);
    }


    /**
     * 删除校验，未选中右树节点时提示并返回true
     */
    private boolean checkDelete(OrgStructTreeView customStructTreeView) {
        // Reads the selection from the tree control of the view object passed in, which is the
        // right tree.
        List<Map<String, Object>> selectedList = customStructTreeView.getTreeView().getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的组织。", "OtherStructDetailEditPlugin_0",
                    "hrmp-haos-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * - 左右树都没有选中，提示：未选中任何数据。
     * - 左树未选中：提示：请从左树选择要添加的组织。
     * - 右树未选中：提示：请从右树选择一个组织作为上级组织。
     * - 右树无根节点且左树多选：提示：请先从左树选择一个组织添加为根组织，当前已选数量：N。
     * - 右树有根节点且右树多选：提示：请从右树选择一个组织作为上级组织，当前已选数量：N。
     * - 最后进行权限校验
     */
    private boolean checkAdd(OrgStructTreeView customStructTreeView, TreeView orgTreeView) {
        List<String> srcSelectedList = orgTreeView.getTreeState().getSelectedNodeId();
        List<String> targetSelectedList = customStructTreeView.getTreeView().getTreeState().getSelectedNodeId();
        IFormView formView = this.getView();
        if (CollectionUtils.isEmpty(srcSelectedList) && CollectionUtils.isEmpty(targetSelectedList)) {
            formView.showTipNotification(ResManager.loadKDString("未选中任何数据。", "OtherOrgAddByOrgEditPlugin_5",
                    "hrmp-haos-formplugin", new Object[0]));
            return true;
        }

        if (CollectionUtils.isEmpty(srcSelectedList)) {
            formView.showTipNotification(ResManager.loadKDString("请从左树选择要添加的组织。", "OtherOrgAddByOrgEditPlugin_6",
                    "hrmp-haos-formplugin", new Object[0]));
            return true;
        }

        if (CollectionUtils.isEmpty(targetSelectedList)) {
            formView.showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级组织。",
                    "OtherOrgAddByOrgEditPlugin_8", "hrmp-haos-formplugin", new Object[0]));
            return true;
        }

        // 虚拟根节点，如果虚拟树暂无节点，新增的时候只能选择一个行政组织
        if (customStructTreeView.getRootNode() == null) {
            if (srcSelectedList.size() > 1) {
                formView.showTipNotification(ResManager.loadKDString("请先从左树选择一个组织添加为根组织，当前已选数量：%s。",
                        "OtherOrgAddByOrgEditPlugin_7", "hrmp-haos-formplugin", new Object[]{srcSelectedList.size()}));
                return true;
            }
        } else {
            if (targetSelectedList.size() > 1) {
                formView.showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级组织，当前已选数量：%s。",
                        "OtherOrgAddByOrgEditPlugin_9",
                        "hrmp-haos-formplugin", new Object[]{targetSelectedList.size()}));
                return true;
            }
        }

        // Every check above returns true to block the add, and beforeClick cancels on true; the
        // permission check uses the same rule.
        return customStructTreeView.checkPerm(srcSelectedList);
    }

    /**
     * 绑定查询按钮事件
     */
    private void addSearchControlListener() {
        Search search = this.getControl("searchap");
        // 监听回车键
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            // 查询操作
            if (!HRStringUtils.isEmpty(searchText)) {
                // Blank input is ignored; otherwise the text is searched in the left tree through
                // a new view object, and the right search box below does the same for the right
                // tree.
                getOrgStructTreeView(false).search(searchText);
            }
        });
        // 监听回车键
        search = this.getControl("othersearch");
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            // 查询操作
            if (!HRStringUtils.isEmpty(searchText)) {
                getCustomStructTreeView(false).search(searchText);
            }
        });
    }

    /**
     * 设置树控件的labelShowType
     * @param value 控件标识
     */
    private void addLabelShowTypeAction(String value) {
        // Sends a client action that sets labelShowType 1 on the tree control with the given key.
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(2);
        map.put("key", value);
        map.put("labelShowType", 1);
        service.addAction("u", map);
    }

    private void deleteNodes(OrgStructTreeView customStructTreeView) {
        // 移除
        customStructTreeView.deleteNodes();
    }

    /**
     * Sends ccn as given and cpn always false into the named tree's control metadata on the
     * client.
     */
    private void setCcn(boolean flag, String name) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ccn", flag);
        map.put("cpn", Boolean.FALSE);
        this.getView().updateControlMetadata(name, map);
    }

    /**
     * A new view object wraps the same control on each call, checked against haos_adminorgdetail;
     * isInitTree is true only in beforeBindData.
     */
    CustomOrgStructTreeView getOrgStructTreeView(boolean isInitTree) {
        String permEntityNumber = "haos_adminorgdetail";
        return new CustomOrgStructTreeView((TreeView) this.getControl("org_tree"), isInitTree, permEntityNumber);
    }

    OrgStructTreeView getCustomStructTreeView(boolean isInitTree) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Unlike beforeBindData, the structure id is read as a nullable Long, so a missing
        // parameter becomes null here instead of throwing.
        String permEntityNumber = (String )formShowParameter.getCustomParam("entitytype.number");
        Long structProjectId = (Long) formShowParameter.getCustomParam("structproject");
        return new OrgStructTreeView((TreeView) this.getControl("other_tree"), isInitTree, permEntityNumber, structProjectId);
    }

    private String getPermEntityNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String ) formShowParameter.getCustomParam("entitytype.number");
    }

    /**
     * Returns a new empty map when nothing is found; with duplicate ids the first record wins.
     * selectProperties is not used by this code, and afterDoOperation adds entries to the returned
     * map.
     */
    public Map<Long, DynamicObject> queryByIds(List<Long> ids, String selectProperties) {
        OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
        DynamicObject[] orgTeams = otherAdminOrgService.getOtherAdminOrgDataMoreById(ids);
        if (orgTeams.length == 0) {
            return new HashMap<>(0);
        }
        return Arrays.stream(orgTeams)
                .collect(Collectors.toMap(orgTeam -> orgTeam.getLong("id"), orgTeam -> orgTeam, (v1, v2) -> v1));
    }
}
