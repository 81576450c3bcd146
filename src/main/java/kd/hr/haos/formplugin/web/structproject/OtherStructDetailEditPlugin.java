/*
 * Drives a form for editing the org structure of one struct project: a left tree ("org_tree") is
 * the source of admin orgs, and a right tree ("other_tree") is the structure being built. Before
 * binding, both trees are loaded in parallel on a shared pool, and the form waits for both before
 * it fills dates, labels and the title. Add, remove, drag and virtual-org dialogs change the right
 * tree and the "entryentity" rows together, and set a page-cache flag that marks the form as
 * changed. Save and enable serialize the right tree into an operation option. Closing asks for
 * confirmation while change flags exist; otherwise it deletes temporary virtual orgs and releases
 * the edit mutex.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeSuffixIconClickEvent;
import kd.bos.form.control.events.TreeSuffixIconClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.haos.business.domain.adminorg.service.impl.AdOrgRepository;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.infrastructure.client.perm.HRCSRPCServiceHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class OtherStructDetailEditPlugin extends HRDataBaseEdit
        implements StructProjectConstants, TreeNodeDragListener, TreeNodeClickListener,
        TreeSuffixIconClickListener {

    /**
     * Logger for tree-loading failures and for the JSON handed to save operations.
     */
    private static final Log LOG = LogFactory.getLog(OtherStructDetailEditPlugin.class);

    /**
     * Property path to the project's enable value; checkDelete compares it with "10" to decide
     * whether roots may be removed.
     */
    private static final String STRUCT_PROJECT_ENABLE = "structproject.enable";

    /**
     * Checkbox fields handled in propertyChanged; "orgcheckbox" drives the left tree, and any
     * other entry in the list drives the right tree.
     */
    private final List<String> checkBoxList = Arrays.asList("orgcheckbox", "othercheckbox");
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    private static final String BTNENABLE = "btnenable";
    /**
     * Static fixed pool of two threads shared by every instance of this plugin, so concurrent form
     * openings queue their tree loads behind each other.
     */
    private static final ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("OtherStructDetailEditPlugin.ThreadPools", 2);

    /**
     * Page-cache key set to "true" whenever the right tree or its entry rows change; beforeClosed
     * reads it to decide whether to ask before closing.
     */
    protected static final String STRUCT_PROJECT_CHANGE = "struct_project_change";
    /**
     * Page-cache key set when "bsed" changes; it is cleared together with STRUCT_PROJECT_CHANGE
     * after a successful save or a confirmed exit.
     */
    protected static final String STRUCT_PROJECT_DATE = "struct_project_date";
    /**
     * Form id of the floating dialog that returns the "show disabled" Boolean for a tree filter
     * button.
     */
    private static final String HAOS_ORGTREEFITER = "haos_orgtreefiter";
    /**
     * These four keys are registered for clicks in registerListener alongside the filter, clean
     * and node buttons.
     */
    private static final String RETRACT = "retract";
    private static final String EXPAND = "expand";
    private static final String VECTORAP_RETRACT = "vectorap_retract";
    private static final String VECTORAP_EXPAND = "vectorap_expand";

    private static final String ORG_FLEX = "org_flex";
    private static final String EXPAND_FLEX = "expand_flex";
    private static final String RETRACT_FLEX = "retract_flex";

    /**
     * Sends the client action "u" with labelShowType 1 to both tree controls, each with its own
     * map, before any data is bound.
     */
    public void initialize() {

        super.initialize();
        final IClientViewProxy orgTreeProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> orgTreeKeyValues = new HashMap();
        orgTreeKeyValues.put("key", "org_tree");
        orgTreeKeyValues.put("labelShowType", 1);
        orgTreeProxy.addAction("u", orgTreeKeyValues);

        final IClientViewProxy otherTreeProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> otherTreeKeyValues = new HashMap();
        otherTreeKeyValues.put("key", "other_tree");
        otherTreeKeyValues.put("labelShowType", 1);
        otherTreeProxy.addAction("u", otherTreeKeyValues);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Seeds the left tree's "show disabled" state as "false"; the key is "chkshowdisable" plus
        // the filter button key, the same form that closedCallBack and
        // showAdminOrgTreeFilterDialog build.
        getView().getPageCache().put("chkshowdisableorg_tree_filter", "false");
        String idStr = (String)getView().getFormShowParameter().getCustomParam("id");
        // The "id" custom param is optional; without it the model keeps whatever structproject
        // value it already holds.
        if(HRStringUtils.isNotEmpty(idStr)) {
            getModel().setValue("structproject", Long.valueOf(idStr));
        }
        // Name of an admin org passed by the caller; once the right tree is built, it is searched
        // so that this node is located.
        String currentNodeName = (String) getView().getFormShowParameter().getCustomParam("adminorg");
        // 多线程预加载数据
        RequestContext context = RequestContext.get();
        Future<Boolean> setDataFuture;
        Future<Boolean> initViewFuture;
        setDataFuture = threadPool.submit(() -> {
            try {
                setDataToOrgTree();
                return Boolean.TRUE;
            } catch (Exception ex) {
                LOG.error("OtherStructDetailEditPlugin_beforeBindData_setDataToOrgTree_error_", ex);
                // Rethrowing makes the Future fail, so the get() calls below turn the failure into
                // a user-facing exception.
                throw ex;
            }
        }, context);
        initViewFuture = threadPool.submit(() -> {
            try {
                initOtherStructView();
                if(StringUtils.isNotEmpty(currentNodeName)) {
                    getOtherStructTreeView().search(currentNodeName);
                }
                return Boolean.TRUE;
            } catch (Exception ex) {
                LOG.error("OtherStructDetailEditPlugin_beforeBindData_initOtherStructView_error_", ex);
                throw ex;
            }
        }, context);

        // Runs on the calling thread while both trees load; it reads the project set at the start
        // of this method.
        DynamicObject structProject = (DynamicObject) this.getModel().getDataEntity().get("structproject");
        boolean includeVirtualOrg = structProject.getBoolean("isincludevirtualorg");

        // The add_org button is shown only for projects whose isincludevirtualorg flag is true.
        if (!includeVirtualOrg) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "add_org" });
        }
        // The enable button is visible only while the project's enable value is "10"; every other
        // value hides it.
        if(HRStringUtils.equals("10", structProject.getString("enable"))){
            this.getView().setVisible(Boolean.TRUE, BTNENABLE);
        }else{
            this.getView().setVisible(Boolean.FALSE,BTNENABLE);
        }

        // Blocks until both trees are built. A failure in either task surfaces here as an
        // ExecutionException and is rethrown as a KDBizException that carries the current trace
        // id, so the form does not open half-built.
        try {
            setDataFuture.get();
            initViewFuture.get();
        } catch (Exception ex) {
            LOG.error("初始化组织树失败。", ex);
            String message = String.format(
                    ResManager.loadKDString("当前功能出现多线程运行异常，请稍后再试；异常traceId：%1$s。",
                            "OtherStructDetailEditPlugin_15", "hrmp-haos-formplugin"),
                    TraceIdUtil.getCurrentTraceIdString());
            throw new KDBizException(new ErrorCode("beforeBindData", message));
        }

        // Runs after the joins, so the effective date, label, tips and title are set only once
        // both trees exist.
        this.setStructProjectEffdt();
        Label otherLap = (Label)getView().getControl("otherlap");
        otherLap.setText(getModel().getDataEntity().getString("structproject.name") );
        this.setTips();
        this.getView().setFormTitle(new LocaleString(String.format(Locale.ROOT,
                ResManager.loadKDString("%s-调整架构", "OtherStructDetailEditPlugin_14",
                        "hrmp-haos-formplugin"),
                this.getModel().getDataEntity().getString("structproject.name"))));
    }

    /**
     * Fills "bsed": with a project whose enable value is "10" it takes the project's effdt,
     * otherwise today's date; a null project also yields today.
     */
    protected void setStructProjectEffdt() {
        DynamicObject structProject =
                (DynamicObject) getModel().getDataEntity().get("structproject");
        Date date = HRDateTimeUtils.getNowDate();
        // 待启用的架构取架构生效日期，否则取当前日期
        if (structProject != null
                && HRStringUtils.equals("10", structProject.getString("enable"))) {
            date = structProject.getDate("effdt");
        }
        this.getModel().setValue("bsed", date);
    }

    /**
     * Left-tree loader shared by the initial parallel load and the "show disabled" reloads in
     * closedCallBack and propertyChanged.
     */
    private void setDataToOrgTree() {
        initOrgStructView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "org_tree_filter", "struct_tree_filter",
                "clean_org", "clean_struct", "btn_addnode", "btn_delnode", "add_org", RETRACT, EXPAND, VECTORAP_RETRACT, VECTORAP_EXPAND });
        this.addListener();
        TreeView otherTreeView = this.getView().getControl("other_tree");
        otherTreeView.addTreeNodeDragListener(this);
        otherTreeView.addTreeNodeClickListener(this);
        otherTreeView.addTreeSuffixIconClickListeners(this);
    }

    /**
     * Wires Enter in "searchap" to a search of the left tree and in "othersearch" to a search of
     * the right tree; blank text is ignored.
     */
    private void addListener() {
        Search searchAp = this.getControl("searchap");
        searchAp.addEnterListener((SearchEnterEvent searchEnterEvt) -> {
            String searchText = searchEnterEvt.getText();
            if (!HRStringUtils.isEmpty(searchText)) {
                OrgStructTreeView orgTreeView = getOrgStructTreeView();
                orgTreeView.search(searchText);
            }
        });

        Search othersearch = this.getControl("othersearch");
        othersearch.addEnterListener((SearchEnterEvent searchEnterEvt) -> {
            String searchText = searchEnterEvt.getText();
            if (!HRStringUtils.isEmpty(searchText)) {
                OtherStructTreeView otherTreeView = this.getOtherStructTreeView();
                otherTreeView.search(searchText);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("org_tree_filter".equals(control.getKey())) {
            CloseCallBack closeCallBack = new CloseCallBack(this, control.getKey());
            showAdminOrgTreeFilterDialog(closeCallBack, control.getKey());
        } else if ("struct_tree_filter".equals(control.getKey())) {
            CloseCallBack closeCallBack = new CloseCallBack(this, control.getKey());
            showAdminOrgTreeFilterDialog(closeCallBack, control.getKey());
        } else if ("clean_org".equals(control.getKey()) || "clean_struct".equals(control.getKey())) {
            TreeView treeView = "clean_org".equals(control.getKey())
                    ? this.getControl("org_tree")
                    : this.getControl("other_tree");
            List<String> nodeIdList = treeView.getTreeState().getSelectedNodeId();
            if (CollectionUtils.isEmpty(nodeIdList)) {
                return;
            }
            treeView.uncheckNodes(nodeIdList);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Remove takes three paths: failed checks cancel the click; if a virtual org is involved a
        // confirm dialog opens and the deletion waits for confirmCallBack; otherwise the nodes are
        // deleted at once.
        if ("btn_delnode".equals(key)) {
            // 操作虚拟组织需要校验参数正确性,用户权限
            OtherStructTreeView otherStructTreeView = getOtherStructTreeView();
            if (checkDelete(otherStructTreeView)) {
                evt.setCancel(true);
                return;
            }
            // 弹出存在虚拟组织弹框
            if (showVirtualConfirm(otherStructTreeView)) {
                return;
            }
            deleteNodes(otherStructTreeView);
        } else if ("btn_addnode".equals(key)) {
            // 左边树
            TreeView orgTreeView = this.getControl("org_tree");

            OtherStructTreeView otherStructTreeView = getOtherStructTreeView();
            // 操作虚拟组织需要校验参数正确性,用户权限
            if (checkAdd(otherStructTreeView, orgTreeView)) {
                evt.setCancel(true);
                return;
            }
            // When "orgcheckbox" is ticked, each selected left node brings along all of its
            // descendants. For example, selecting A with child B and grandchild C sends [A, B, C].
            // Selecting both A and B sends [A, B, B, C, C], because duplicates are passed on
            // unchanged.
            Boolean selectSub = (Boolean) this.getModel().getValue("orgcheckbox");

            List<String> selectedList = orgTreeView.getTreeState().getSelectedNodeId();

            List<String> allSelectIds = selectedList;
            OrgStructTreeView structTreeView = this.getOrgStructTreeView();
            if (selectSub != null && selectSub.booleanValue()) {
                allSelectIds = Lists.newArrayList(selectedList);
                for (String selectedId : selectedList) {
                    TreeNode treeNode = structTreeView.getRootNode().getTreeNode(selectedId);
                    if (treeNode != null) {
                        allSelectIds.addAll(getAllChildNodeId(treeNode));
                    }
                }
            }
            // addNodes returns the ids of right-tree nodes that were replaced, and their entry
            // rows are dropped so the rows stay in line with the tree.
            List<String> allDeleteNodeIds = otherStructTreeView.addNodes(allSelectIds);
            // 根据右侧被替换掉的节点ID删除分录信息
            this.removeEntryEntity(allDeleteNodeIds);
            // Unchecks only the nodes the user picked, not the added descendants.
            orgTreeView.uncheckNodes(selectedList);

            this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
        } else if ("add_org".equals(control.getKey())) {
            TreeView otherTreeView = this.getControl("other_tree");
            if (this.checkAddOrg(otherTreeView)) {
                evt.setCancel(true);
                return;
            }

            openOrg("add_org", null, otherTreeView.getTreeState().getSelectedNodeId().get(0), null);
        }
    }

    /**
     * Flags the change first, then removes the selected nodes from the right tree and drops the
     * entry rows of every removed node id.
     */
    private void deleteNodes(OtherStructTreeView otherStructTreeView) {
        this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
        List<String> allDeleteNodeIds = otherStructTreeView.deleteNodes();
        removeEntryEntity(allDeleteNodeIds);
    }

    /**
     * 删除分录信息
     *
     * @param allDeleteNodeIds
     */
    private void removeEntryEntity(List<String> allDeleteNodeIds) {
        // Entry rows are matched by comparing each row's orgid, as a string, with the removed node
        // ids. The orgids of matched rows are collected as Longs and passed with the project id to
        // deleteTempVirtualOrg. An empty id list or an empty entry collection does nothing.
        if (CollectionUtils.isEmpty(allDeleteNodeIds)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long structProjectId = dataEntity.getLong("structproject.id");
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        Set<Long> orgSet = new HashSet<>(allDeleteNodeIds.size());
        col.removeIf(dy -> {
            boolean flag = allDeleteNodeIds.contains(dy.getString("orgid"));
            if (flag) {
                // 记录已删除的组织，用于删除临时虚拟组织
                orgSet.add(dy.getLong("orgid"));
            }
            return flag;
        });
        if (!CollectionUtils.isEmpty(orgSet)) {
            AdOrgRepository.getInstance().deleteTempVirtualOrg(structProjectId, orgSet);
        }
    }

    /**
     * 移除的节点中存在虚拟组织时，弹出确认框
     *
     * @return
     */
    private boolean showVirtualConfirm(OtherStructTreeView otherStructTreeView) {
        // Returns true only when the nodes about to be removed include a virtual org; node ids are
        // parsed as Long before the lookup. The caller then stops, and the deletion happens in
        // confirmCallBack if the user confirms "btn_delnode".
        List<String> deleteNodeIds = otherStructTreeView.getAllDeleteNodeIds();
        if (CollectionUtils.isEmpty(deleteNodeIds)) {
            return false;
        }
        Set<Long> orgSet =
                deleteNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        boolean existsVirtual = AdOrgRepository.getInstance().existsVirtualByOrgSet(orgSet);
        if (existsVirtual) {
            ConfirmCallBackListener callBackListener =
                    new ConfirmCallBackListener("btn_delnode", this);
            getView().showConfirm(
                    ResManager.loadKDString(
                            "检测到您需移出虚拟组织，该动作一旦生效后将不可撤销，只能重新新增虚拟组织，确定移除？",
                            "OtherStructDetailEditPlugin_13", "hrmp-haos-formplugin"),
                    MessageBoxOptions.OKCancel, callBackListener);
        }
        return existsVirtual;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "btnsave")
                || HRStringUtils.equals(operateKey, BTNENABLE)) {
            OtherStructTreeView otherStructTreeView = getOtherStructTreeView();
            OperateOption op = operate.getOption();
            List<OtherStructVO> list =
                    otherStructTreeView.getAllOtherStructList(new LinkedHashMap<>(16));
            String structVosStr = SerializationUtils.toJsonString(list);
            LOG.info("beforeDoOperation_save_{}", structVosStr);
            op.setVariableValue("other_struct_op_params", structVosStr);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ((HRStringUtils.equals(operateKey, "btnsave")
                || HRStringUtils.equals(operateKey, BTNENABLE))
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            // The flags are cleared before close() below; otherwise beforeClosed would still see
            // unsaved changes and show the confirm dialog.
            this.getView().getPageCache().remove(STRUCT_PROJECT_DATE);
            this.getView().getPageCache().remove(STRUCT_PROJECT_CHANGE);

            String successMsg = "btnsave".equals(operateKey)
                    ? ResManager.loadKDString("保存成功。", "OtherStructDetailEditPlugin_6",
                            "hrmp-haos-formplugin")
                    : ResManager.loadKDString("保存并启用方案成功。",
                            "OtherStructDetailEditPlugin_7", "hrmp-haos-formplugin");
            // root_change is written to the parent's cache before the parent refresh runs, so the
            // refresh can see whether the root org was replaced; sendFormAction then pushes the
            // parent's pending client actions.
            if (this.getView().getParentView() != null) {
                IFormView parentView = this.getView().getParentView();
                this.setRootChangeCustomParam(parentView);
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            this.getView().returnDataToParent(successMsg);
            this.getView().close();
        }
    }

    /**
     * 设置根组织变化自定义变量
     *
     * @param parentView
     */
    private void setRootChangeCustomParam(IFormView parentView) {
        // Stores "true" or "false" on every call, so a value left by an earlier save never
        // lingers.
        if (isRootChange()) {
            parentView.getPageCache().put("root_change", Boolean.TRUE.toString());
        } else {
            parentView.getPageCache().put("root_change", Boolean.FALSE.toString());
        }
    }

    /**
     * Returns true, after a tip, unless exactly one right-tree node is selected; zero and several
     * selections each have their own message.
     */
    private boolean checkAddOrg(TreeView otherTreeView) {
        List<String> srcSelectedList = otherTreeView.getTreeState().getSelectedNodeId();
        if (CollectionUtils.isEmpty(srcSelectedList)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请从右树选择一个组织作为虚拟组织的上级组织。",
                            "OtherStructDetailEditPlugin_8", "hrmp-haos-formplugin"));
            return true;
        }
        if (srcSelectedList.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请从右树选择一个组织作为虚拟组织的上级组织，当前已选数量：%s。",
                            "OtherStructDetailEditPlugin_9", "hrmp-haos-formplugin",
                            srcSelectedList.size()));
            return true;
        }
        return false;
    }

    /**
     * Returns true, after a tip, when adding must stop. At least one left node is needed; if the
     * right tree has no root, only one left node may be picked because it becomes the root.
     * Otherwise exactly one right node must be selected as the parent. The remaining result comes
     * from checkPerm on the left selection.
     */
    private boolean checkAdd(OtherStructTreeView otherStructTreeView, TreeView orgTreeView) {
        List<String> srcSelectedList = orgTreeView.getTreeState().getSelectedNodeId();
        if (CollectionUtils.isEmpty(srcSelectedList)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请从左树选择要添加的组织。",
                            "OtherStructDetailEditPlugin_3", "hrmp-haos-formplugin"));
            return true;
        }
        if (otherStructTreeView.getRootNode() == null) {
            if (srcSelectedList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先从左树选择一个组织添加为根组织，当前已选数量：%s。",
                        "OtherStructDetailEditPlugin_2", "hrmp-haos-formplugin",
                        srcSelectedList.size()));
                return true;
            }
        } else {
            List<String> targetSelectedList =
                    otherStructTreeView.getTreeView().getTreeState().getSelectedNodeId();
            if (CollectionUtils.isEmpty(targetSelectedList)) {
                this.getView().showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级组织。",
                        "OtherStructDetailEditPlugin_4", "hrmp-haos-formplugin"));
                return true;
            }
            if (targetSelectedList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请从右树选择一个组织作为上级组织，当前已选数量：%s。",
                        "OtherStructDetailEditPlugin_5", "hrmp-haos-formplugin",
                        targetSelectedList.size()));
                return true;
            }
        }
        return otherStructTreeView.checkPerm(srcSelectedList);
    }

    /**
     * Returns true when removal must stop: nothing is selected, or a root is selected while enable
     * is not "10", or checkPerm on the selected ids rejects it.
     */
    private boolean checkDelete(OtherStructTreeView otherStructTreeView) {
        List<Map<String, Object>> selectedList =
                otherStructTreeView.getTreeView().getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedList)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请从右树选择需要移除的组织。",
                            "OtherStructDetailEditPlugin_0", "hrmp-haos-formplugin"));
            return true;
        }
        // 非待启用，不能移除根组织
        if (!HRStringUtils.equals(getModel().getDataEntity().getString(STRUCT_PROJECT_ENABLE),
                "10")
                && selectedList.stream().anyMatch(selected -> "".equals(selected.get("parentid")))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有待启用的架构允许更换根组织。",
                    "OtherStructDetailEditPlugin_1", "hrmp-haos-formplugin"));
            return true;
        }
        return otherStructTreeView
                .checkPerm(otherStructTreeView.getTreeView().getTreeState().getSelectedNodeId());
    }

    /**
     * 显示组织树筛选弹框
     * @param closeCallBack
     */
    private void showAdminOrgTreeFilterDialog(CloseCallBack closeCallBack, String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        // 修改对话框显示的位置
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey(key);
        // 动态修改form高、宽
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId(HAOS_ORGTREEFITER);
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用",
                "TreeListTemplateBase_0", HRMP_HBP_FORMPLUGIN, new Object[0]));
        formShowParameter.setCloseCallBack(closeCallBack);
        String chkShowDisable = this.getPageCache().get("chkshowdisable" + key);
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("org_tree_filter".equals(actionId) || "struct_tree_filter".equals(actionId)) {
            Boolean checkShowDisable = (Boolean) closedCallBackEvent.getReturnData();
            if (checkShowDisable == null) {
                return;
            }
            String checkShowDisableStr = String.valueOf(checkShowDisable);
            String oldCheckShowDisableStr = this.getPageCache().get("chkshowdisable" + actionId);
            oldCheckShowDisableStr =
                    HRStringUtils.isEmpty(oldCheckShowDisableStr) ? "false" : oldCheckShowDisableStr;
            this.getPageCache().put("chkshowdisable" + actionId,
                    String.valueOf(checkShowDisable));
            // 组织树刷新
            if (!oldCheckShowDisableStr.equals(checkShowDisableStr) && "org_tree_filter".equals(actionId)) {
                TreeView orgTreeView = this.getControl("org_tree");
                // Nodes are deleted before reloading, so the rebuilt left tree does not keep nodes
                // from the previous filter.
                orgTreeView.deleteAllNodes();
                this.setDataToOrgTree();
                this.getPageCache().put("chkshowdisable" + actionId, checkShowDisableStr);
            }
        } else if ("add_org".equals(actionId) || "edit_org".equals(actionId)) {
            // 组织表单关闭后处理返回数据
            this.closeVirtual(closedCallBackEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (this.checkBoxList.contains(name)) {
            String treeName = "orgcheckbox".equals(name) ? "org_tree" : "other_tree";
            setCcn((boolean) e.getChangeSet()[0].getNewValue(), treeName);
        } else if ("bsed".equals(name)) {
            this.getView().getPageCache().put(STRUCT_PROJECT_DATE, "true");
        } else if ("chkshowdisable".equals(name)) {
            Boolean checkShowDisable = (Boolean) e.getChangeSet()[0].getNewValue();
            this.getPageCache().put("chkshowdisableorg_tree_filter", Boolean.toString(checkShowDisable.booleanValue()));
            TreeView orgTreeView = this.getControl("org_tree");
            orgTreeView.deleteAllNodes();
            this.setDataToOrgTree();
        }
    }

    /**
     * Sends a metadata update to the named tree control with "ccn" set to flag and "cpn" fixed to
     * false.
     */
    private void setCcn(boolean flag, String name) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ccn", Boolean.valueOf(flag));
        map.put("cpn", Boolean.valueOf(false));
        this.getView().updateControlMetadata(name, map);
    }

    /**
     * Builds the right tree with the constructor flag true; this is the variant used only for the
     * initial load.
     */
    protected void initOtherStructView() {
        TreeView treeView = this.getControl("other_tree");
        OtherStructTreeView otherStructTreeView = new OtherStructTreeView(treeView, true);
        otherStructTreeView.initTree();
    }

    private void initOrgStructView() {
        TreeView treeView = this.getControl("org_tree");
        OrgStructTreeView orgStructTreeView = new OrgStructTreeView(treeView, true);
        orgStructTreeView.initTree();
    }

    /**
     * Each call creates a fresh wrapper with flag false over the same control, so nothing is kept
     * between calls except what the control and its tree state hold.
     */
    private OrgStructTreeView getOrgStructTreeView() {
        TreeView treeView = this.getControl("org_tree");
        return new OrgStructTreeView(treeView, false);
    }

    protected OtherStructTreeView getOtherStructTreeView() {
        TreeView treeView = this.getControl("other_tree");
        return new OtherStructTreeView(treeView, false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String dateChg = this.getView().getPageCache().get(STRUCT_PROJECT_DATE);
        String structChg = this.getView().getPageCache().get(STRUCT_PROJECT_CHANGE);
        if (HRStringUtils.isNotEmpty(dateChg) || HRStringUtils.isNotEmpty(structChg)) {
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "HRBaseDataCommonBillEdit_0",
                            HRMP_HBP_FORMPLUGIN, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "HRBaseDataCommonBillEdit_1",
                            HRMP_HBP_FORMPLUGIN, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = MessageFormat.format(ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。",
                    "HRBaseDataCommonBillEdit_2", HRMP_HBP_FORMPLUGIN, new Object[0]),
                    System.lineSeparator());
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);
            e.setCancel(Boolean.TRUE);
        } else {
            // 无更改关闭时，删除分录中记录的临时虚拟组织并释放编辑锁
            deleteTempVirtualOrg();
            DynamicObject structProject = (DynamicObject) this.getModel().getDataEntity().
                    get("structproject");
            // Releases the "edit_struct" mutex on haos_structproject for this project's id, then
            // nulls the page-cache mutex keys.
            MutexHelper.release("haos_structproject", "edit_struct", String.valueOf(
                    structProject.getLong("id")));
            this.getPageCache().put("MUTEX_ENTITY_KEY", null);
            this.getPageCache().put("MUTEX_OPER_KEY", null);
            this.getPageCache().put("MUTEX_OBJ_ID", null);
        }
    }

    /**
     * 删除分录中记录的临时虚拟组织
     */
    private void deleteTempVirtualOrg() {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long structProjectId = dataEntity.getLong("structproject.id");
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> orgSet = col.stream().map(dy -> dy.getLong("orgid")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(orgSet)) {
            AdOrgRepository.getInstance().deleteTempVirtualOrg(structProjectId, orgSet);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("continue_close".equals(callBackId)
                        && evt.getResult() == MessageBoxResult.Yes) {
            this.getView().getPageCache().remove(STRUCT_PROJECT_DATE);
            this.getView().getPageCache().remove(STRUCT_PROJECT_CHANGE);

            FormShowParameter showParameter = this.getView().getFormShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().close();
        } else if ("btn_delnode".equals(callBackId)
                && evt.getResult() == MessageBoxResult.Yes) {
            // 确认移除虚拟组织后删除节点
            OtherStructTreeView otherStructTreeView = getOtherStructTreeView();
            deleteNodes(otherStructTreeView);
        }
    }

    /**
     * 组织表单关闭后，更新分录信息和右树节点
     *
     * @param closedCallBackEvent
     */
    private void closeVirtual(ClosedCallBackEvent closedCallBackEvent) {
        DynamicObject orgDy = (DynamicObject) closedCallBackEvent.getReturnData();
        if (orgDy != null) {
            boolean addFlag = "add_org".equals(closedCallBackEvent.getActionId());
            boolean isVirtual = false;
            // Because of short-circuit evaluation, isVirtual stays false for adds and is read from
            // the returned adminorg only for edits.
            if (addFlag || (isVirtual = orgDy.getDynamicObject("adminorg")
                    .getBoolean("isvirtualorg"))) {

                DynamicObjectCollection col = this.getModel()
                        .getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                DynamicObject entryDy = col.stream()
                        .filter(dy -> dy.getLong("orgid") == orgDy.getLong("orgid")).findFirst()
                        .orElse(null);
                if (entryDy == null) {
                    entryDy = new DynamicObject(col.getDynamicObjectType());
                    col.add(entryDy);
                }
                entryDy.set("orgid", orgDy.getLong("orgid"));
                entryDy.set("number", orgDy.get("number"));
                entryDy.set("name", orgDy.get("name"));
                entryDy.set("description", orgDy.get("description"));
                entryDy.set("org", orgDy.getLong("org.id"));
            }
            if (addFlag) {
                getOtherStructTreeView().addVirtualNode(orgDy);
            } else {
                getOtherStructTreeView().editOrg(orgDy, isVirtual);
            }
            this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
        }
    }

    /**
     * With no orgId the virtual-org form opens in add mode. With an orgId the org is looked up and
     * the admin-org edit form is used when it is not virtual. In both cases the form is modal and
     * reports back through closedCallBack under actionId.
     */
    private void openOrg(String actionId, String orgId, String parentId, String name) {
        FormShowParameter formShowParameter = new FormShowParameter();
        String entityName = "haos_virtualorg";
        if (!HRStringUtils.isEmpty(orgId)) {
            formShowParameter.setCustomParam("orgid", orgId);
            formShowParameter.setCaption(name);
            DynamicObject orgDy = AdOrgRepository.getInstance().queryOriginalOneByPk("isvirtualorg",
                    Long.valueOf(orgId));
            if (!orgDy.getBoolean("isvirtualorg")) {
                // 实体组织，则打开实体组织表单
                entityName = "haos_adminorgedit";
            }
        }
        formShowParameter.setCustomParam("parentorg", parentId);
        formShowParameter.setCustomParam("structproject",
                ((DynamicObject) this.getModel().getValue("structproject")).getString("id"));
        formShowParameter.setFormId(entityName);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
    /**
     * Fetches prompt texts for field "otherlap" of haos_otherstructdetail and attaches only the
     * first one, as a hover text tip with an icon, to "labelap2"; an empty list, a null first
     * entry or a missing control adds nothing.
     */
    protected void setTips(){
        List<String> tipList = HRCSRPCServiceHelper.queryPromptForString(getView(),"haos_otherstructdetail", "otherlap");
        if (CollectionUtils.isEmpty(tipList)) {
            return;
        }
        Tips tips = new Tips();
        if (!CollectionUtils.isEmpty(tipList) && tipList.get(0) != null) {
            tips.setContent(new LocaleString(tipList.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            TipsSupport control = this.getControl("labelap2");
            if (control != null) {
                control.addTips(tips);
            }
        }
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
        String nodeId = (String) treeNodeDragEvent.getNodeId();
        String toParentId = (String) treeNodeDragEvent.getToParentId();
        this.getOtherStructTreeView().treeNodeDragged(nodeId, toParentId);
        this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
    }

    /**
     * The root is the first VO whose parentId is null; an empty right tree yields null.
     */
    private OtherStructVO getRootOrg() {
        return getOtherStructTreeView().getOtherStructList().stream()
                .filter(vo -> vo.getParentId() == null).findFirst().orElse(null);
    }

    /**
     * 是否根组织变更
     *
     * @return
     */
    private boolean isRootChange() {
        OtherStructVO rootVO = getRootOrg();
        if (rootVO == null) {
            return false;
        }
        return rootVO.getOrgId().longValue() != getModel().getDataEntity()
                .getDynamicObject("structproject").getLong("rootorg.id");
    }

    /**
     * 判断是否选的是实体根组织
     *
     * @param nodeId
     * @return
     */
    private boolean isSelectPhysicalRootOrg(String nodeId) {
        Long orgId = Long.valueOf(String.valueOf(nodeId));
        Long rootId = getModel().getDataEntity().getDynamicObject("structproject")
                .getLong("rootorg.id");
        return rootId.equals(orgId);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "other_tree")) {
            String nodeId = (String) evt.getNodeId();
            DynamicObject orgDy = AdOrgRepository.getInstance().queryByPk("id,name",
                    Long.valueOf(nodeId));
            openOrg("edit_org", nodeId, (String) evt.getParentNodeId(),
                    orgDy.getString("name"));
        }
    }

    @Override
    public void treeSuffixIconClick(TreeSuffixIconClickEvent treeSuffixIconClickEvent) {
        String iconId = treeSuffixIconClickEvent.getIconId();
        String nodeId = treeSuffixIconClickEvent.getNodeId();
        if ("edit_org".equals(iconId)) {
            TreeNode treeNode = getOtherStructTreeView().getRootNode().getTreeNode(nodeId);
            if (treeNode != null) {
                String parentId = treeNode.getParentid();
                String text = treeNode.getText();
                openOrg("edit_org", nodeId, parentId, text);
            }
        } else {
            openOrg("add_org", null, nodeId, null);
        }
    }

    /**
     * Collects descendant ids depth-first, in pre-order, without the node itself. For example, A
     * with children B and D, where B has child C, yields [B, C, D]; a null node or a leaf yields
     * an empty list.
     */
    private List<String> getAllChildNodeId(TreeNode parentNode) {
        if(parentNode == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<TreeNode> children = parentNode.getChildren();
        if (children != null && !children.isEmpty()) {
            List<String> nodeIdList = Lists.newArrayListWithExpectedSize(children.size());
            for (TreeNode child : children) {
                nodeIdList.add(child.getId());
                nodeIdList.addAll(getAllChildNodeId(child));
            }
            return nodeIdList;
        }
        return Lists.newArrayListWithExpectedSize(0);
    }
}
