/*
 * Builds and edits the right-hand organization tree of a structure-sharing project, on top of
 * StructTreeView, whose rootNode, treeView and pageCache it shares. During initTree the serialized
 * tree is copied under its own cache key as a baseline. getOtherStructList later compares the live
 * tree with that baseline and marks each org as added, parent-changed, info-changed or disabled.
 * Every edit (adding orgs picked in the source tree, dragging, adding a virtual org, editing,
 * deleting) first changes rootNode, then sends the matching change to the TreeView control, and
 * ends with updateRootNodeCache so the cached tree stays in step. Permission results are cached so
 * that checkPerm and the no-data hint can skip queries when the user has full rights.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.SuffixIcon;
import kd.bos.entity.tree.SuffixIconProps;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdOrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.StructProjectVO;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public class OtherStructTreeView extends StructTreeView {

    /**
     * Page-cache key for the baseline copy of the tree taken in initTree. Later edits don't
     * rewrite it, so getOtherStructList and checkPerm always compare against the tree as first
     * loaded.
     */
    private static final String CACHE_ALL_NODES_OTHER_TREE = "CACHE_ALL_NODES_OTHER_TREE";
    /**
     * Page-cache key holding "true" or "false", written by getPermOrgResultWithSub. When it is
     * "true", checkPerm returns false at once and the no-data hint stays hidden.
     */
    private static final String CACHE_HAS_ALL_PERM = "CACHE_HAS_ALL_PERM";
    private static final String NO_DATA_AP = "nodataap";
    /**
     * Read in setNodeValue, and only there, to test whether it is empty.
     */
    private Map<Long, Map<String, String>> extendResultMap = new ConcurrentHashMap<>(16);
    /**
     * Null until isShowBelongCompany first reads the form's custom parameter.
     */
    private Boolean showBelongCompany;
    private StructProjectVO structProjectVO;
    /**
     * Null until getExistsVirtual first inspects a row type; after that the answer is reused for
     * every row.
     */
    private Boolean existsVirtual;

    /**
     * The superclass constructor runs before structProjectVO is assigned. Members therefore go
     * through getStructProjectVO, which also builds the value while the field is still null.
     */
    public OtherStructTreeView(TreeView treeView, boolean isInitTree) {
        super(treeView, isInitTree);
        DynamicObject dy = this.treeView.getView().getModel().getDataEntity()
                .getDynamicObject("structproject");
        // Assumes the form's structproject reference is set; a null reference fails here on
        // dy.getLong.
        structProjectVO = new StructProjectVO(dy.getLong("id"), dy.getLong("rootorg.id"),
                dy.getLong("org.id"), dy.getString("enable"), dy.getLong("creator.id"),
                dy.getBoolean("isincludevirtualorg"));
    }

    private StructProjectVO getStructProjectVO() {
        if (structProjectVO == null) {
            DynamicObject dy = treeView.getView().getModel().getDataEntity()
                    .getDynamicObject("structproject");
            structProjectVO = new StructProjectVO(dy.getLong("id"), dy.getLong("rootorg.id"),
                    dy.getLong("org.id"), dy.getString("enable"), dy.getLong("creator.id"),
                    dy.getBoolean("isincludevirtualorg"));
        }
        return structProjectVO;
    }

    @Override
    public void initTree() {
        // super.initTree must run first: it fills the root-node cache that cacheAllInitialNodes
        // copies as the baseline.
        super.initTree();
        // 初始化缓存一份数据（用于修改时比较变化）
        cacheAllInitialNodes();

        // 根据权限控制无数据提示的显示
        showNoDataPerm();
    }

    @Override
    protected String getOrderBys() {
        // 层级靠前、根节点优先，再按组织排序
        String orders = OrgTreeUtils.getOrgSortColumn(false);
        // Shallower levels sort first, and at the same level root rows come before the others. The
        // platform's org sort columns only break ties after that.
        orders = "level asc,isroot desc," + orders;
        return orders;
    }

    @Override
    protected String structSelectFields() {
        return orgStructSelectFields();
    }

    @Override
    protected String orgSelectFields() {
        // Field list for plain org rows, used by getCurrentLongName. Its names match the aliases
        // in orgStructSelectFields, so setNodeValue can read either kind of row.
        return "id,name,enable,tobedisableflag,belongcompany.name,adminorgtype.adminorgtypestd.id,isvirtualorg";
    }

    @Override
    protected QFilter getOtherQFilter() {
        QFilter otherQFilter = super.getOtherQFilter();
        // A filter that is always true. It gives and() a base even when the superclass returns no
        // filter.
        QFilter filter = QFilter.of(" 1 = 1");
        if (otherQFilter != null) {
            filter.and(otherQFilter);
        }
        // 仅查询共享根节点下的组织
        Long rootOrgId = getStructProjectVO().getRootOrgId();
        if (rootOrgId != null) {
            DynamicObject rootOrg =
                    OrgRepository.getInstance().loadCurrentVersionOrgDy(rootOrgId);
            if (rootOrg != null) {
                // Keeps only rows whose structure long number starts with the shared root org's
                // structnumber, that is, the root and everything under it. A null root id, or a
                // root with no current version, adds no limit.
                filter.and(new QFilter("structlongnumber", "like",
                        rootOrg.getString("structnumber") + "%"));
            }
        }
        return filter;
    }

    /**
     * 增加组织
     *
     * @param srcSelectedNodeIds 左树选择的节点ID
     * @return 目标树中已存在而被先删除的节点ID（含子节点）
     */
    public List<String> addNodes(List<String> srcSelectedNodeIds) {
        // 1.移除目标父节点及其上级节点
        List<String> targetSelected = treeView.getTreeState().getSelectedNodeId();
        // The first selected node in the target tree is where new nodes are attached. An empty
        // string means top level, which becomes the root when the tree is empty.
        String parentId = CollectionUtils.isEmpty(targetSelected) ? "" : targetSelected.get(0);
        Map<String, TreeNode> allTargetNodes = new HashMap<>(16);
        // Flattens the whole target tree into an id-to-node map. The map is used both to walk up
        // to ancestors and to find picked orgs that are already present.
        getAllNodesMap(allTargetNodes, rootNode);
        // Changes the caller's list in place, dropping the target parent and all its ancestors.
        removeAddedParentNode(parentId, allTargetNodes, srcSelectedNodeIds);
        if (CollectionUtils.isEmpty(srcSelectedNodeIds)) {
            // Returns null, not an empty list, when nothing is left to add.
            return null;
        }

        // 2.构建所选节点的JSON信息
        List<TreeNode> srcSelectedList = buildSrcSelectedNodeList(srcSelectedNodeIds, parentId);

        // 3.目标树中已存在的节点先删除
        List<String> deleteNodeIds = srcSelectedNodeIds.stream()
                .filter(selectedNodeId -> allTargetNodes.get(selectedNodeId) != null)
                .collect(Collectors.toList());
        // Orgs already in the target tree are deleted together with their subtrees before being
        // re-added, so they come back under the new parent. The returned ids include those
        // descendants.
        List<String> allDeleteNodeIds = deleteNodes(deleteNodeIds);
        // 4.添加新结构及更新树
        addNodes(allTargetNodes, srcSelectedList, parentId);
        // 5.更新pageCache中的值
        updateRootNodeCache();
        return allDeleteNodeIds;
    }

    public void addVirtualNode(DynamicObject dy) {
        // A parentorg.id of 0 means no parent, and is written as the empty string used for the top
        // level.
        String parentId = dy.getLong("parentorg.id") == 0L ? "" : dy.getString("parentorg.id");
        String id = dy.getString("orgid");
        String name = dy.getString("name");
        TreeNode treeNode = new TreeNode(parentId, id, name);
        setVirtualLabel(treeNode);
        setSuffixIconProps(treeNode);
        // 新增时只需要传入父节点
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        // addNodes only looks up the entry for parentId, so the map needs just the parent node.
        allTargetNodes.put(parentId, kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, parentId));
        addNodes(allTargetNodes, Lists.newArrayList(treeNode), parentId);
        updateRootNodeCache();
    }

    public void treeNodeDragged(String nodeId, String newParentId) {
        TreeNode node = kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, nodeId);
        List<String> orgTreeNodeList = Lists.newArrayListWithCapacity(10);
        // Collects the dragged node's id and the ids of all its descendants.
        kd.bos.org.utils.OrgTreeUtils.getAllNodeId(node, Boolean.TRUE, orgTreeNodeList);
        // 新父节点不能是自身或其下级节点
        if (orgTreeNodeList.contains(newParentId)) {
            return;
        }

        // Only detaches the node from its old parent. The TreeNode object keeps its children, so
        // the whole subtree moves with it when addNodes attaches it again. The descendants'
        // control entries are removed and then re-added as children.
        deleteNodes(Lists.newArrayList(nodeId));

        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        allTargetNodes.put(newParentId,
                kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, newParentId));
        // 原节点上的信息可以保持不变,更新父节点
        node.setParentid(newParentId);
        addNodes(allTargetNodes, Lists.newArrayList(node), newParentId);
        updateRootNodeCache();
    }

    public void editOrg(DynamicObject dy, boolean isVirtual) {
        String id = dy.getString("orgid");
        String parentId = dy.getLong("parentorg.id") == 0L ? "" : dy.getString("parentorg.id");
        String name = dy.getString("name");
        TreeNode node = kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, id);
        // Compares the new parent id with the node's current one; assumes the edited org is
        // already in the tree.
        if (!HRStringUtils.equals(parentId, node.getParentid())) {
            // 父节点改变
            deleteNodes(Lists.newArrayList(id));
            Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
            allTargetNodes.put(parentId, kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, parentId));
            // 原节点上的信息可以保持不变,更新名称和父节点
            node.setText(name);
            node.setParentid(parentId);
            addNodes(allTargetNodes, Lists.newArrayList(node), parentId);
            // Focuses and checks the moved node so the user can still see it after it leaves its
            // old branch.
            treeView.focusNode(node);
            treeView.checkNode(node);
            updateRootNodeCache();
            return;
        }
        // For a non-virtual org whose parent did not change, nothing in the tree is updated.
        if (isVirtual) {
            // 父节点不变,只修改名称
            node.setText(name);
            treeView.updateNode(node);
        }
    }

    private void setVirtualLabel(TreeNode treeNode) {
        // Changes the node's own label list in place: it switches the label display type to 1 and
        // appends a blue "virtual org" tag.
        List<Map<String, String>> labelParas = treeNode.getLabelPara();
        treeNode.setLabelShowType(1);
        labelParas.add(new TreeNodeLabel(ResManager.loadKDString("虚拟组织", "OtherStructTreeView_3",
                "hrmp-haos-formplugin", new Object[] {}), "#55A0F5").returnPara());
    }

    private void setSuffixIconProps(TreeNode treeNode) {
        SuffixIconProps suffixIconProps = new SuffixIconProps();
        String color = "#55A0F5";
        List<SuffixIcon> suffixIcons = new ArrayList<>(2);
        // The "add virtual org" icon appears only when the project allows virtual orgs. The edit
        // icon below is always added. The icon ids let click handling tell them apart.
        if (getStructProjectVO().getIncludeVirtualOrg()) {
            SuffixIcon addIcon = new SuffixIcon();
            addIcon.setId("add_org");
            addIcon.setName("kdfont kdfont-tianjiaziji");
            addIcon.setColor(color);
            addIcon.setDesc(ResManager.loadKDString("新增虚拟组织", "OtherStructTreeView_4",
                    "hrmp-haos-formplugin", new Object[] {}));
            suffixIcons.add(addIcon);
        }

        SuffixIcon editIcon = new SuffixIcon();
        editIcon.setId("edit_org");
        editIcon.setName("kdfont kdfont-bianji");
        editIcon.setColor(color);
        editIcon.setDesc(
                ResManager.loadKDString("编辑", "OtherStructTreeView_5", "hrmp-haos-formplugin", new Object[] {}));
        suffixIcons.add(editIcon);

        suffixIconProps.setSuffixIcons(suffixIcons);
        suffixIconProps.setSuffixIconCanClick(true);
        treeNode.setSuffixIconProps(suffixIconProps);
    }

    /**
     * 删除组织
     *
     * @return 删除的所有组织ID
     */
    public List<String> deleteNodes() {
        List<String> selectedNodes = treeView.getTreeState().getSelectedNodeId();
        // The selected-id list is handed to getAllDeleteNode, which removes items from it.
        // Selections are therefore read again before unchecking.
        List<String> allDeleteNodeIds = deleteNodes(selectedNodes);
        // 取消勾选
        List<String> selectedList = treeView.getTreeState().getSelectedNodeId();
        if (!CollectionUtils.isEmpty(selectedList)) {
            treeView.uncheckNodes(selectedList);
        }
        // 更新pageCache中的值
        updateRootNodeCache();
        return allDeleteNodeIds;
    }

    public List<String> getAllDeleteNodeIds() {
        List<String> selectedNodes = treeView.getTreeState().getSelectedNodeId();
        // Works out what deleteNodes would remove, nodes plus descendants, without changing the
        // tree or the control.
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
        return allDeleteNodeIds;
    }

    /**
     * Returns true when the change must be blocked, after showing a tip; returns false when it may
     * go ahead. Users with full permission skip every query.
     */
    public boolean checkPerm(List<String> selectedNodeIds) {
        if ("true".equals(pageCache.get(CACHE_HAS_ALL_PERM))) {
            return false;
        }
        // 查询选择组织是否都有权限
        Set<Long> idSet = selectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance()
                .queryEnabledColByOrgAndStructProject(
                        "structlongnumber,adminorg.id id,adminorg.name name,adminorg.number number",
                        idSet, getStructProjectVO().getStructProjectId());
        // None of the selected orgs are in this project's structure yet, so there is nothing whose
        // removal needs permission.
        if (CollectionUtils.isEmpty(col)) {
            return false;
        }
        // Org ids the user may change, taken from the baseline's permission flags rather than
        // queried again.
        Set<Long> permSet =
                getInitOtherStructList().stream().filter(OtherStructVO::isPermFlag)
                        .map(OtherStructVO::getOrgId)
                        .collect(Collectors.toSet());
        Map<String, DynamicObject> longNumberMap = new HashMap<>();
        for (DynamicObject dy : col) {
            if (!permSet.contains(dy.getLong("id"))) {
                treeView.getView()
                        .showTipNotification(
                                ResManager.loadKDString("“{0}，{1}”已存在右树中，您无权变更该组织。",
                                        "OtherStructTreeView_0", "hrmp-haos-formplugin",
                                        new Object[]{dy.getString("name"),
                                                dy.getString("number")}));
                return true;
            }
            // Maps each selected org's structure long number to its row; used below to find which
            // selected org a denied subordinate belongs to.
            longNumberMap.put(dy.getString("structlongnumber"), dy);
        }
        // 查询选择组织下级是否都有权限
        DynamicObject dy = AdminOrgStructRepository.getInstance().querySubDyBySLN(
                longNumberMap.keySet(), permSet, getStructProjectVO().getStructProjectId());
        if (dy != null && !permSet.contains(dy.getLong("adminorg.id"))) {
            String longNumber = dy.getString("structlongnumber");
            // The denied subordinate's long number starts with its ancestor's long number, which
            // is how the selected org named in the tip is found.
            longNumberMap.entrySet().stream()
                    .filter(entry -> longNumber.startsWith(entry.getKey()))
                    .findFirst().ifPresent(mapEntry -> treeView.getView()
                            .showTipNotification(ResManager.loadKDString(
                                    "检测到组织“{0}”存在下级组织，但您没有移除这些下级组织的权限，无法移除组织“{1}”。",
                                    "OtherStructTreeView_1", "hrmp-haos-formplugin",
                                    new Object[]{mapEntry.getValue().getString("name"),
                                            mapEntry.getValue().getString("name")})));
            return true;
        }

        return false;
    }

    /**
     * 递归删除树所选组织及其所有下级组织
     *
     * @param selectedNodes 要删除的节点ID
     * @return 所有被删除的组织
     */
    protected List<String> deleteNodes(List<String> selectedNodes) {
        // 递归所有子节点
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        // Collects the selected nodes and all their descendants, each id only once even when both
        // a child and its ancestor were selected.
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);

        // 所选节点都不在树中，无需删除
        if (CollectionUtils.isEmpty(allDeleteNodeIds)) {
            return allDeleteNodeIds;
        }
        List<String> nodeIds = new ArrayList<>(allDeleteNodeIds.size());
        List<TreeNode> updateLeafNodes = new ArrayList<>(allDeleteNodeIds.size());
        for (String nodeId : allDeleteNodeIds) {
            // Deleting the root clears the whole tree. Only the root id is sent to the control,
            // and the rest of the list is not walked.
            if (nodeId.equals(rootNode.getId())) {
                // 选择的是根节点
                rootNode = null;
                nodeIds = new ArrayList<>(1);
                nodeIds.add(nodeId);
                break;
            }

            // 清理JSON信息中映射
            nodeIds.add(nodeId);
            // A descendant whose ancestor was detached earlier in this loop is no longer reachable
            // from rootNode. It is skipped here and goes away with its ancestor.
            TreeNode node = kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, nodeId);
            if (node == null) {
                continue;
            }
            TreeNode parentNode = kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, node.getParentid());
            if (parentNode == null) {
                // 父节点不存在 清理子节点信息
                rootNode.deleteChildNode(nodeId);
                continue;
            }
            parentNode.deleteChildNode(nodeId);
            // If removing the child left the parent with no children, the parent becomes a leaf,
            // and its control entry is refreshed below.
            if (setTreeNodeLeaf(parentNode)) {
                updateLeafNodes.add(parentNode);
            }
        }
        // 清除树中已删除的节点
        treeView.deleteNodes(nodeIds);
        // 更新叶子节点
        treeView.updateNodes(updateLeafNodes);
        return allDeleteNodeIds;
    }

    /**
     * 从左树所选节点中移除目标父节点及其所有上级节点
     *
     * @param allTargetNodes key:节点ID value:TreeNode
     */
    private void removeAddedParentNode(String parentId, Map<String, TreeNode> allTargetNodes,
                                       List<String> srcSelectedNodes) {
        // An empty parent id means new nodes go to the top level, so no ancestor can be among the
        // picked nodes.
        if ("".equals(parentId)) {
            // 未选择目标父节点
            return;
        }
        srcSelectedNodes.remove(parentId);
        if (CollectionUtils.isEmpty(srcSelectedNodes)) {
            return;
        }
        List<String> parentNodeIds = new ArrayList<>(srcSelectedNodes.size());
        // Example: target tree A > B > C with C selected as parent, and A, B, X picked in the
        // source tree. The walk returns C, B, A, so only X is left. This stops a node from being
        // added under its own descendant.
        findAllParentNodeIds(allTargetNodes, parentId, parentNodeIds);
        srcSelectedNodes.removeAll(parentNodeIds);
    }

    /**
     * Follows parent links upward through the map, nearest first, starting with parentId itself.
     * It stops at the first id not in the map, such as the empty parent id of the root.
     */
    private void findAllParentNodeIds(Map<String, TreeNode> allTargetNodes, String parentId,
                                      List<String> parentNodeIds) {
        TreeNode treeNode = allTargetNodes.get(parentId);
        if (treeNode == null) {
            return;
        }
        parentNodeIds.add(treeNode.getId());
        findAllParentNodeIds(allTargetNodes, treeNode.getParentid(), parentNodeIds);
    }

    /**
     * Takes the first selected id and adds that node's whole subtree. It then drops every
     * collected id from the remaining selections and recurses. The rootNode parameter hides the
     * field of the same name.
     */
    private void getAllDeleteNode(TreeNode rootNode, List<String> selectedNodes, List<String> allDeleteNodeIds) {
        // 递归子节点
        if (!CollectionUtils.isEmpty(selectedNodes)) {
            // 选中 获取并删除 子节点 去除重复添加的子节点
            String nodeId = selectedNodes.remove(0);
            // 选择节点不存在时停止
            TreeNode node = kd.bos.org.utils.OrgTreeUtils.getNode(rootNode, nodeId);
            if (node != null) {
                kd.bos.org.utils.OrgTreeUtils.getAllNodeId(node, true, allDeleteNodeIds);
                selectedNodes.removeAll(allDeleteNodeIds);
                getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
            }
        }
    }

    /**
     * 设置是否带有叶子节点标记
     */
    private boolean setTreeNodeLeaf(TreeNode node) {
        if (node == null) {
            return false;
        }
        if (CollectionUtils.isEmpty(node.getChildren())) {
            // Children are set to null, not to an empty list. Returns true only here, so callers
            // refresh just the parents whose state changed.
            node.setLeaf(true);
            node.setChildren(null);
            return true;
        }

        return false;
    }

    private List<OtherStructVO> getInitOtherStructList() {
        // The cached value is a JSON list of OtherStructVO. An empty list is returned when no
        // baseline was cached.
        String initListStr = pageCache.get(CACHE_ALL_NODES_OTHER_TREE);
        List<OtherStructVO> list = Collections.emptyList();
        if (!HRStringUtils.isEmpty(initListStr)) {
            list = SerializationUtils.fromJsonStringToList(initListStr, OtherStructVO.class);
        }
        return list;
    }

    /**
     * 获取本次共享有变化的组织信息
     */
    public List<OtherStructVO> getOtherStructList() {
        // The current tree converted to VOs, through the inherited getAllOtherStructList.
        List<OtherStructVO> allOtherStructList = getAllOtherStructList(new LinkedHashMap<>(16));
        if (HRStringUtils.equals(getStructProjectVO().getEnable(), "10")) {
            // 状态为10时返回全量数据
            return allOtherStructList;
        }

        // 与初始数据比较，找出变化的组织
        Map<Long, OtherStructVO> initMap = getInitOtherStructList().stream()
                .collect(Collectors.toMap(OtherStructVO::getOrgId, otherStructVO -> otherStructVO));
        Map<Long, OtherStructVO> addMap = new HashMap<>(allOtherStructList.size());
        Iterator<OtherStructVO> it = allOtherStructList.iterator();
        while (it.hasNext()) {
            OtherStructVO vo = it.next();
            OtherStructVO beforeVO = initMap.get(vo.getOrgId());
            if (beforeVO == null) {
                // 新增
                vo.setChangeTypeId(ChangeTransactionConstants.ADD);
                addMap.put(vo.getOrgId(), vo);
                continue;
            }
            // A baseline entry without a parent (the root) is never marked PARENT; it is kept out
            // of the result.
            if (beforeVO.getParentId() != null && !beforeVO.getParentId().equals(vo.getParentId())) {
                // 组织父节点发生变化
                vo.setChangeTypeId(ChangeTransactionConstants.PARENT);
            } else {
                // 未变化 不需要保存
                it.remove();
            }
            initMap.remove(beforeVO.getOrgId());
        }
        // initMap 删除的组织；设为“停用”
        initMap.values().forEach(vo -> {
            // Orgs in the baseline but no longer in the tree are added to the result as DISABLE.
            vo.setChangeTypeId(ChangeTransactionConstants.DISABLE);
            allOtherStructList.add(vo);
        });

        // addMap 新增的组织；已在共享中存在的设为“父节点变化”或“信息变化”
        setAddOtherStructChangeType(addMap);
        return allOtherStructList;
    }

    private void setAddOtherStructChangeType(Map<Long, OtherStructVO> addMap) {
        if (CollectionUtils.isEmpty(addMap)) {
            return;
        }
        // 通过父节点是否相等判断是父节点变化还是信息变化
        DynamicObjectCollection col = queryColByOrgAndStructProject(
                structSimpleSelectFields(), addMap.keySet(),
                getStructProjectVO().getStructProjectId());
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        col.forEach(dy -> {
            OtherStructVO otherStructVO = addMap.get(dy.getLong("id"));
            if (otherStructVO != null) {
                // 在共享关系中查到表示当前parentId维护的是新父节点
                otherStructVO.setChangeTypeId(dy.getLong("parentorg") != otherStructVO.getParentId() ? ChangeTransactionConstants.PARENT : ChangeTransactionConstants.INFO);
            }
        });
    }

    protected List<TreeNode> buildSrcSelectedNodeList(List<String> srcSelectedNodeIds, String parentId) {
        Set<Long> idSet =
                srcSelectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        // Rows come from the standard admin org structure, not this project, because the picked
        // nodes come from the source tree.
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance()
                .queryColByOrgAndStructProject(orgStructSelectFields(), idSet,
                        AdminOrgConstants.ADMINORG_STRUCT);

        List<TreeNode> nodeList = new ArrayList<>(col.size());
        // 按结构长编码映射节点
        Map<String, TreeNode> longNumberMap = new HashMap<>(col.size());
        // 子类可以自定义取值
        setExtendResultMap(col);
        col.forEach(dy -> {
            TreeNode node = buildTreeNodeByDy(dy);
            nodeList.add(node);
            longNumberMap.put(node.getLongNumber(), node);
        });
        // 按长编码逐级向上查找已选的父节点
        nodeList.forEach(node -> {
            String longNumber = node.getLongNumber();
            int index;
            TreeNode parentNode;
            do {
                index = longNumber.lastIndexOf("!");
                if (index == -1) {
                    // 没有已选的上级，挂到目标父节点下
                    node.setParentid(parentId);
                    return;
                }
                longNumber = longNumber.substring(0, index);
                parentNode = longNumberMap.get(longNumber);
            } while (parentNode == null);

            node.setParentid(parentNode.getId());
            parentNode.addChild(node);
        });

        // 不需要longnumber
        nodeList.forEach(node -> node.setLongNumber(null));
        return nodeList;
    }

    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // 共享方案状态为10时拥有所有权限
        if ("10".equals(getStructProjectVO().getEnable())) {
            //拥有所有权限
            initCacheHasAllPerm(true);
            return new AuthorizedOrgResultWithSub(true);
        }
        // 创建人并且参数设置为创建人拥有权限
        if (RequestContext.get().getCurrUserId() == getStructProjectVO().getCreatorId()
                && SystemParamHelper.getCreatorHasPermission(getStructProjectVO().getOrgId())) {
            //拥有所有权限
            initCacheHasAllPerm(true);
            return new AuthorizedOrgResultWithSub(true);
        }
        Long userId = RequestContext.get().getCurrUserId();
        String permEntityId = "haos_structorgdetail";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = HRPermUtil.getAppIdFromShowParam(treeView.getView().getFormShowParameter());
        String propKey = "boid";
        // 共享方案ID通过自定义参数传入
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub",
                new Object[]{userId, appId, permEntityId, "47150e89000000ac", propKey,
                        getStructProjectCustomInParam(propKey)});
        // Every path stores the full-permission flag that checkPerm and showNoDataPerm read.
        initCacheHasAllPerm(permResult.isHasAllOrgPerm());
        return permResult;
    }

    @Override
    protected Long getStructProjectId() {
        return getStructProjectVO().getStructProjectId();
    }

    private void showNoDataPerm() {
        // With full permission the hint stays hidden even for an empty tree.
        if ("true".equals(pageCache.get(CACHE_HAS_ALL_PERM))) {
            // 所有权限
            treeView.getView().setVisible(Boolean.FALSE, NO_DATA_AP);
            return;
        }
        if (rootNode == null) {
            treeView.getView().setVisible(Boolean.TRUE, NO_DATA_AP);
            treeView.getView().setVisible(Boolean.FALSE, "flexpanelap7");
        } else {
            treeView.getView().setVisible(Boolean.FALSE, NO_DATA_AP);
        }
    }

    private void cacheAllInitialNodes() {
        // Copies the cached serialized string, not the node objects, so later cache updates leave
        // the baseline unchanged.
        pageCache.put(CACHE_ALL_NODES_OTHER_TREE, pageCache.get(getRootNodeKey()));
    }

    /**
     * 在父节点下添加树节点
     *
     * @param allTargetNodes key:节点ID value:TreeNode
     * @param srcSelectedList 左树选择的节点列表
     */
    protected void addNodes(Map<String, TreeNode> allTargetNodes, List<TreeNode> srcSelectedList, String parentId) {
        if (CollectionUtils.isEmpty(srcSelectedList)) {
            return;
        }
        // Only nodes whose parent id equals the target are attached here. Deeper picked nodes are
        // already children of those nodes and go in with them.
        Map<String, List<TreeNode>> parentNodeMap = srcSelectedList.stream()
                .collect(Collectors.groupingBy(TreeNode::getParentid));
        List<TreeNode> newTreeNodeList = parentNodeMap.get(parentId);
        if (CollectionUtils.isEmpty(newTreeNodeList)) {
            return;
        }

        // JSON对象更新
        if (rootNode == null) {
            // In an empty tree, the first top-level node becomes rootNode.
            rootNode = newTreeNodeList.get(0);
        } else {
            // 挂到目标父节点下
            TreeNode parentNode = allTargetNodes.get(parentId);
            newTreeNodeList.forEach(parentNode::addChild);
            // 父节点设置展开
            parentNode.setExpend(true);
            parentNode.setIsOpened(true);
        }

        // 树控件中添加节点
        treeView.addNodes(newTreeNodeList);
        // 展开父节点
        treeView.expand(parentId);
    }

    /**
     * 共享组织结构的查询字段
     */
    protected String orgStructSelectFields() {
        // Struct columns are aliased (id, name, enable and so on) to match orgSelectFields, so
        // buildTreeNodeByDy and setNodeValue can treat struct rows like org rows.
        return "structlongnumber,parentorg,adminorg.id id,adminorg.name name,adminorg.enable enable,adminorg.isvirtualorg isvirtualorg,"
                + "adminorg.tobedisableflag tobedisableflag,adminorg.belongcompany.name belongcompany.name,adminorg.adminorgtype.adminorgtypestd adminorgtype.adminorgtypestd.id";
    }

    protected String structSimpleSelectFields() {
        // Only the org id and the stored parent, which is all that setAddOtherStructChangeType
        // compares.
        return "adminorg.id id,parentorg";
    }

    private void initCacheHasAllPerm(boolean flag) {
        pageCache.put(CACHE_HAS_ALL_PERM, String.valueOf(flag));
    }

    protected DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Set<Long> orgIds,
                                                                    Long structProjectId) {
        return AdminOrgStructRepository.getInstance().queryColByOrgAndStructProject(selectFields, orgIds,
                structProjectId);
    }

    private Boolean getExistsVirtual(DynamicObject dy) {
        if (existsVirtual == null) {
            // Checks the row type once for an isvirtualorg property. Rows from queries without
            // that column then skip the virtual label instead of failing.
            existsVirtual = dy.getDynamicObjectType().getProperty("isvirtualorg") != null;
        }
        return existsVirtual;
    }

    @Override
    protected void setNodeValue(TreeNode node, DynamicObject dy) {
        super.setNodeValue(node, dy);
        // Company and area org types get their belonging company in full-width brackets, for
        // example "Sales" with company "East" becomes "Sales（East）". An empty company name leaves
        // the name as it is.
        if (isShowBelongCompany() && AdminOrgConstants.ADMIN_ORG_TYPE_COMPANY_AND_AREA
                .contains(dy.getLong("adminorgtype.adminorgtypestd.id"))) {
            String belongCompany = dy.getString("belongcompany.name");
            String name = dy.getString("name");
            name = HRStringUtils.isEmpty(belongCompany) ? name : name + "（" + belongCompany + "）";
            node.setText(name);
        }
        if (getExistsVirtual(dy) && dy.getBoolean("isvirtualorg")) {
            setVirtualLabel(node);
        }
        // 悬浮操作按钮
        setSuffixIconProps(node);
        if (CollectionUtils.isEmpty(extendResultMap)) {
            return;
        }

    }

    /**
     * 收集树中未禁用的节点ID，不包含指定节点及其下级
     *
     * @param nodeIdSet 存储结果的集合
     * @param node      当前查询到的节点
     * @param nodeId    查询的组织
     */
    public void fillNodeSetNoContainsIdAndChild(Set<String> nodeIdSet, TreeNode node, String nodeId) {
        if (node == null) {
            return;
        }
        if (node.getId().equals(nodeId)) {
            // 不需要自身信息
            return;
        }
        if (!node.isDisabled()) {
            nodeIdSet.add(node.getId());
        }
        if (CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        for (TreeNode childNode : node.getChildren()) {
            fillNodeSetNoContainsIdAndChild(nodeIdSet, childNode, nodeId);
        }
    }

    /**
     * 根据页面编辑信息获取最新的组织长名称
     */
    public String getCurrentLongName(String parentId) {
        // Rebuilds parent links from the current tree cache, not from rootNode. It relies on that
        // cache being a JSON list of OtherStructVO.
        String rootNodeCache = pageCache.get(getRootNodeKey());
        if (HRStringUtils.isEmpty(rootNodeCache)) {
            return "";
        }
        List<OtherStructVO> structList =
                SerializationUtils.fromJsonStringToList(rootNodeCache, OtherStructVO.class);
        if (CollectionUtils.isEmpty(structList)) {
            return "";
        }
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(structList.size());
        Map<String, TreeNode> nodeMap = structList.stream().map(structVO -> {
            orgIdSet.add(structVO.getOrgId());
            return new TreeNode(
                    structVO.getParentId() == null ? "" : String.valueOf(structVO.getParentId()),
                    String.valueOf(structVO.getOrgId()), "");
        }).collect(Collectors.toMap(TreeNode::getId, node -> node));
        DynamicObjectCollection orgDys = AdOrgRepository.getInstance()
                .queryOriginalColByPks(orgSelectFields(), orgIdSet);
        // 编辑了的，取页面上的
        DynamicObjectCollection editCol = getTreeView().getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // Names typed into the entry grid take precedence over stored names. toMap fails if two
        // entry rows share an org id.
        Map<Long, String> editMap = editCol.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("orgid"), dy -> dy.getString("name")));
        for (DynamicObject orgDy : orgDys) {
            Long orgId = orgDy.getLong("id");
            String editName = editMap.get(orgId);
            TreeNode node = nodeMap.get(String.valueOf(orgId));
            if (HRStringUtils.isEmpty(editName)) {
                node.setText(orgDy.getString("name"));
            } else {
                node.setText(editName);
            }
        }
        StringBuilder longName = new StringBuilder();
        List<String> parentNodeIds = new ArrayList<>(10);
        // The chain starts at parentId itself and goes upward. Reading it backwards gives names
        // from the top down.
        findAllParentNodeIds(nodeMap, parentId, parentNodeIds);
        String nameSeparator = HaosOrgUnitServiceHelper.getFullNameSep();
        for (int index = parentNodeIds.size() - 1; index >= 0; index--) {
            // Example: tree A > B, parentId B, separator "_". Parents found are [B, A], appended
            // as "A_B_", and the trailing separator is cut off to give "A_B".
            longName.append(nodeMap.get(parentNodeIds.get(index)).getText()).append(nameSeparator);
        }
        // 如果有数据，去除最后一个nameSeparator，否则返回空串
        return longName.length() == 0 ? "" : longName.substring(0, longName.length() - nameSeparator.length());
    }

    private boolean isShowBelongCompany() {
        if (showBelongCompany == null) {
            // Only an explicit "false" hides the company name; a missing parameter leaves it
            // shown.
            showBelongCompany = !"false".equals(treeView.getView().getFormShowParameter().getCustomParam("company_name_visible"));
        }
        return showBelongCompany;
    }

    public Map<String, Object> getStructProjectCustomInParam(String prop) {
        Map<String, Object> map = new HashMap<>();
        // For the prop "boid" the key is "hr_dataperm_structprojectid_prop_boid", mapped to a
        // single-item list holding the project id.
        map.put("hr_dataperm_structprojectid_prop_" + prop,
                Collections.singletonList(getStructProjectVO().getStructProjectId()));
        return map;
    }

}
