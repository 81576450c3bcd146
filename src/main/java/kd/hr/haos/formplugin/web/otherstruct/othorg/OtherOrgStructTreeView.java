/*
 * Shows and edits the organization tree of one structure project, kept in the page cache between
 * requests. initTree builds the tree in the superclass. It then copies the cached root-node data
 * to a separate key as a snapshot, and getOtherStructList diffs the current nodes against that
 * snapshot into add, parent-change and disable records. Adding nodes from a source tree, dragging,
 * editing and removing all change rootNode and the TreeView control together, then call
 * updateRootNodeCache. The all-permission flag is written to the page cache by
 * getPermOrgResultWithSub and read by checkPerm and showNoDataPerm.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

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
import kd.bos.org.utils.OrgTreeUtils;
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
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 组织方案——其他组织树
 */
public class OtherOrgStructTreeView extends AbstractStructOrgTreeView {

    /**
     * 缓存关键字 - 修改前树中所有节点，用于计算修改的内容，修改前做缓存
     */
    private static final String CACHE_ALL_NODES_ORG_STRUCT = "CACHE_ALL_NODES_OTHER_TREE";
    /**
     * Holds "true" or "false" as written by initCacheHasAllPerm. Any other value, including a
     * missing entry, counts as no full permission.
     */
    private static final String CACHE_HAS_ALL_PERM = "CACHE_HAS_ALL_PERM";
    /**
     * Key of the view control that showNoDataPerm shows or hides.
     */
    private static final String NO_DATA_AP = "nodataap";

    //扩展属性
    private Map<Long, Map<String, String>> extendResultMap = new ConcurrentHashMap<>(16);

    // 是否显示所在公司
    private Boolean showBelongCompany;

    /**
     * Built from the form's "structproject" reference. Read it through getStructProjectVO rather
     * than directly.
     */
    private StructProjectVO structProjectVO;

    // 是否存在isvirtualorg字段
    private Boolean existsVirtual;

    /**
     * 构造方法
     *
     * @param treeView   组织树对象
     * @param isInitTree 是否是初始化树
     */
    public OtherOrgStructTreeView(TreeView treeView, boolean isInitTree) {
        super(treeView, isInitTree);
        // Requires the form's data entity to already reference a structure project; a null
        // reference fails here.
        DynamicObject dy = this.treeView.getView().getModel().getDataEntity().getDynamicObject("structproject");
        // 组织方案的主要信息
        this.structProjectVO = new StructProjectVO(dy.getLong("id"), dy.getLong("rootorg.id"), dy.getLong("org.id"), dy.getString("enable"), dy.getLong("creator.id"),dy.getBoolean("isincludevirtualorg"));
    }


    /**
     * 获取组织方案的主要信息
     *
     * @return StructProjectVO
     */
    private StructProjectVO getStructProjectVO() {
        // Builds the value on first use if the field is still null, for example during a call made
        // before the constructor body has assigned it.
        if (this.structProjectVO == null) {
            DynamicObject dy = this.treeView.getView().getModel().getDataEntity().getDynamicObject("structproject");
            this.structProjectVO = new StructProjectVO(dy.getLong("id"), dy.getLong("rootorg.id"), dy.getLong("org.id"), dy.getString("enable"), dy.getLong("creator.id"),dy.getBoolean("isincludevirtualorg"));
        }
        return this.structProjectVO;
    }

    @Override
    public void initTree() {
        // The superclass builds the tree first, so the root-node cache and rootNode exist before
        // the next two steps read them.
        super.initTree();
        // The snapshot must be taken before any edit, because getOtherStructList and checkPerm
        // compare against it.
        cacheAllInitialNodes();
        showNoDataPerm();
    }

    @Override
    protected String getOrderBys() {
        // Sorts by level, so lower levels come first; within a level, root rows come first, then
        // rows by admin org number.
        return "level asc,isroot desc,adminorg.number asc";
    }

    @Override
    protected String structSelectFields() {
        return orgStructSelectFields();
    }

    @Override
    protected String orgSelectFields() {
        // isvirtualorg is included so that setNodeValue can add the virtual label.
        return "id,name,enable,tobedisableflag,belongcompany.name,adminorgtype.adminorgtypestd.id,isvirtualorg";
    }

    @Override
    protected QFilter getOtherQFilter() {
        QFilter otherQFilter = super.getOtherQFilter();
        // Starts from an always-true condition so that the superclass filter and the root
        // restriction can each be ANDed on, or skipped.
        QFilter filter = QFilter.of(" 1 = 1");
        if (otherQFilter != null) {
            filter.and(otherQFilter);
        }
        // With no root org, or a root org that cannot be loaded, only the superclass filter
        // applies.
        Long rootOrgId = getStructProjectVO().getRootOrgId();
        if (rootOrgId != null) {
            DynamicObject rootOrg = OrgRepository.getInstance().loadCurrentVersionOrgDy(rootOrgId);
            if (rootOrg != null) {
                // Keeps the root's own row and the rows below it. For example, root "R" keeps "R"
                // and "R!B" but not "R2".
                filter.and(new QFilter("structlongnumber", "=", rootOrg.getString("structnumber"))
                        .or(new QFilter("structlongnumber", "like", rootOrg.getString("structnumber") + "!%")));
            }
        }
        return filter;
    }

    /**
     * 添加节点到组织树
     * 待添加的母组织树节点集合有可能包含已经绑定了的树节点，这种情况需要先删掉再添加(剪切效果)
     *
     * @param srcSelectedNodeIds 从源组织树选中的节点
     * @param orgTreeView        源组织树的树视图容器
     * @return 被删除的节点id集合
     */
    public List<String> addNodes(List<String> srcSelectedNodeIds, TreeView orgTreeView) {
        // 获取目标节点组织树的当前选中的节点ID
        List<String> targetSelected = this.treeView.getTreeState().getSelectedNodeId();
        // An empty parent id means the new nodes go to the top of the tree, with no parent node;
        // a tree that has a root already takes nothing there.
        String parentId = CollectionUtils.isEmpty(targetSelected) ? "" : targetSelected.get(0);
        if (parentId.isEmpty() && this.rootNode != null) {
            return null;
        }

        //（4）构建待添加的节点到目标组织树上
        Map<String, TreeNode> allTargetNodes = new HashMap<>(16);
        getAllNodesMap(allTargetNodes, this.rootNode);
        // This changes the caller's list: the mount parent and its ancestors are dropped from it.
        removeAddedParentNode(parentId, allTargetNodes, srcSelectedNodeIds);
        if (CollectionUtils.isEmpty(srcSelectedNodeIds)) {
            // Returns null, not an empty list, when nothing is left to add.
            return null;
        }
        // The new nodes are built from the database before the cut, so deleting existing copies
        // does not affect them.
        List<TreeNode> srcSelectedList = buildSrcSelectedNodeList(srcSelectedNodeIds, parentId, orgTreeView);

        //（1）剪切逻辑
        // 找出有可能被添加的已经绑定了的节点，进行剪
        List<String> deleteNodeIds = srcSelectedNodeIds.stream()
                .filter(selectedNodeId -> allTargetNodes.get(selectedNodeId) != null).collect(Collectors.toList());
        // Selected orgs already in this tree are removed with their subtrees first, so that
        // re-adding them acts as a move.
        List<String> allDeleteNodeIds = deleteNodes(deleteNodeIds);

        //（5）添加节点到目标组织树上（剪切完成后添加）
        addNodes(allTargetNodes, srcSelectedList, parentId);
        updateRootNodeCache();

        // Holds the ids removed during the cut, children before parents.
        return allDeleteNodeIds;
    }

    /**
     * 为组织树添加节点
     *
     * @param dy 新增组织的判断
     */
    public void addVirtualNode(DynamicObject dy) {
        // A parentorg.id of 0 means the org has no parent, which is shown as the empty parent id.
        String parentId = dy.getLong("parentorg.id") == 0 ? "" : dy.getString("parentorg.id");
        String id = dy.getString("orgid");
        String name = dy.getString("name");
        TreeNode treeNode = new TreeNode(parentId, id, name);
        setVirtualLabel(treeNode);
        setSuffixIconProps(treeNode);
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        // addNodes only needs the mount parent, so the map holds that single entry.
        allTargetNodes.put(parentId, OrgTreeUtils.getNode(this.rootNode, parentId));
        addNodes(allTargetNodes, Lists.newArrayList(treeNode), parentId);
        updateRootNodeCache();
    }

    /**
     * 节点拖拽操作
     *
     * @param nodeId      拖动节点ID
     * @param newParentId 新的父节点ID
     */
    public void treeNodeDragged(String nodeId, String newParentId) {
        TreeNode node = OrgTreeUtils.getNode(this.rootNode, nodeId);
        List<String> orgTreeNodeList = Lists.newArrayListWithCapacity(10);
        // Collects the ids of the dragged node's subtree.
        OrgTreeUtils.getAllNodeId(node, Boolean.TRUE, orgTreeNodeList);
        // Dropping a node onto itself or onto one of its descendants would create a cycle, so the
        // drag is ignored.
        if (orgTreeNodeList.contains(newParentId)) {
            return;
        }
        deleteNodes(Lists.newArrayList(nodeId));
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        allTargetNodes.put(newParentId, OrgTreeUtils.getNode(this.rootNode, newParentId));
        // The same node object is re-attached, so its children move with it.
        node.setParentid(newParentId);
        addNodes(allTargetNodes, Lists.newArrayList(node), newParentId);
        updateRootNodeCache();

    }

    /**
     * 编辑组织修改父节点
     *
     * @param dy 修改后的数据
     */
    public void editOrg(DynamicObject dy, boolean isVirtual) {
        String id = dy.getString("orgid");
        String parentId = dy.getLong("parentorg.id") == 0 ? "" : dy.getString("parentorg.id");
        String name = dy.getString("name");
        TreeNode node = OrgTreeUtils.getNode(this.rootNode, id);
        // When the parent is unchanged, only a virtual org's text is refreshed; any other org is
        // left as it is.
        if (HRStringUtils.equals(parentId, node.getParentid())) {
            if (isVirtual) {
                node.setText(name);
                this.treeView.updateNode(node);
            }
            return;
        }
        // A parent change works like a drag: delete the old position, then re-add the same node
        // under the new parent.
        deleteNodes(Lists.newArrayList(id));
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        allTargetNodes.put(parentId, OrgTreeUtils.getNode(this.rootNode, parentId));
        node.setText(name);
        node.setParentid(parentId);
        addNodes(allTargetNodes, Lists.newArrayList(node), parentId);
        // Focuses and checks the moved node so that it stays selected at its new place.
        this.treeView.focusNode(node);
        this.treeView.checkNode(node);
        updateRootNodeCache();
    }


    /**
     * 设置虚拟组织标签
     *
     * @param treeNode 节点对象
     */
    private void setVirtualLabel(TreeNode treeNode) {
        List<Map<String, String>> labelParaList = treeNode.getLabelPara();
        // Label show type 1 is set before the label is appended to the node's label list.
        treeNode.setLabelShowType(1);
        labelParaList.add(new TreeNodeLabel(ResManager.loadKDString("虚拟组织", "OtherStructTreeView_3", "hrmp-haos-formplugin"), "#55A0F5").returnPara());
    }

    /**
     * 设置节点后缀图标（新增虚拟组织、编辑）
     */
    private void setSuffixIconProps(TreeNode treeNode) {
        SuffixIconProps suffixIconProps = new SuffixIconProps();
        String color = "#55A0F5";
        List<SuffixIcon> suffixIcons = new ArrayList<>(2);
        // 新增虚拟组织
        if(this.getStructProjectVO().getIncludeVirtualOrg()){
            SuffixIcon addIcon = new SuffixIcon();
            addIcon.setId("add_org");
            addIcon.setName("kdfont kdfont-tianjiaziji");
            addIcon.setColor(color);
            addIcon.setDesc(ResManager.loadKDString("新增虚拟组织", "OtherStructTreeView_4", "hrmp-haos-formplugin"));
            suffixIcons.add(addIcon);
        }
        // 编辑
        SuffixIcon editIcon = new SuffixIcon();
        editIcon.setId("edit_org");
        editIcon.setName("kdfont kdfont-bianji");
        editIcon.setColor(color);
        editIcon.setDesc(ResManager.loadKDString("编辑", "OtherStructTreeView_5", "hrmp-haos-formplugin"));
        suffixIcons.add(editIcon);
        suffixIconProps.setSuffixIcons(suffixIcons);
        // Without this flag, clicks on the icons would not register.
        suffixIconProps.setSuffixIconCanClick(true);
        treeNode.setSuffixIconProps(suffixIconProps);
    }

    /**
     * 移出节点
     *
     * @return 返回要移除的节点，包含子级
     */
    public List<String> deleteNodes() {
        List<String> selectedNodes = this.treeView.getTreeState().getSelectedNodeId();
        // The selection list is passed to the recursive collector, which removes entries from it
        // as it goes.
        List<String> allDeleteNodeIds = deleteNodes(selectedNodes);
        //取消勾选
        List<String> selectedList = treeView.getTreeState().getSelectedNodeId();
        if (!CollectionUtils.isEmpty(selectedList)) {
            this.treeView.uncheckNodes(selectedList);
        }
        updateRootNodeCache();
        return allDeleteNodeIds;
    }

    /**
     * 获取所有的待删除的节点，不包含已经删除的节点
     */
    public List<String> getAllDeleteNodeIds() {
        // Works out the selected nodes plus all their descendants without changing the tree.
        List<String> selectedNodes = treeView.getTreeState().getSelectedNodeId();
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        getAllDeleteNode(this.rootNode, selectedNodes, allDeleteNodeIds);
        return allDeleteNodeIds;
    }

    /**
     * Returns true when the removal must be blocked; a notification has then already been shown.
     */
    public boolean checkPerm(List<String> selectedNodeIds) {
        //有全部权限
        if ("true".equals(this.pageCache.get(CACHE_HAS_ALL_PERM))) {
            // A user with permission on every org is never blocked.
            return false;
        }
        //校验是否存在权限外级联数据
        Set<Long> idSet = selectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());

        // Loads the enabled structure rows of the selected orgs in this project. If there are
        // none, the orgs are not in the right-hand tree and nothing is blocked.
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance().queryEnabledColByOrgAndStructProject("structlongnumber,adminorg.id id,adminorg.name name,adminorg.number number", idSet, getStructProjectVO().getStructProjectId());
        if (CollectionUtils.isEmpty(col)) {
            return false;
        }
        // The permitted orgs are those flagged permFlag in the snapshot taken at initTree.
        Set<Long> permSet = getInitOtherStructList().stream().filter(OtherStructVO::isPermFlag).map(OtherStructVO::getOrgId).collect(Collectors.toSet());

        Map<String, DynamicObject> longNumberMap = new HashMap<>();
        for (DynamicObject dy : col) {
            // Blocks on the first selected org that is outside the permitted set.
            if (!permSet.contains(dy.getLong("id"))) {
                this.treeView.getView().showTipNotification(ResManager.loadKDString("“{0}，{1}”已存在右树中，您无权变更该组织。", "OtherStructTreeView_0", "hrmp-haos-formplugin", dy.getString("name"), dy.getString("number")));
                return true;
            }
            longNumberMap.put(dy.getString("structlongnumber"), dy);
        }

        // Looks for a row under the selected long numbers, passing the permitted set. A returned
        // row whose org is outside that set means the user cannot remove a descendant.
        DynamicObject dy = AdminOrgStructRepository.getInstance().querySubDyBySLN(longNumberMap.keySet(), permSet, getStructProjectVO().getStructProjectId());
        if (dy != null && !permSet.contains(dy.getLong("adminorg.id"))) {
            String longNumber = dy.getString("structlongnumber");
            // Finds the selected org that is an ancestor of the blocking row by long-number
            // prefix. For example, "R!A" matches the sub row "R!A!X", so the message names A.
            longNumberMap.entrySet().stream().filter(e -> longNumber.startsWith(e.getKey())).findFirst().ifPresent(e -> {
                this.treeView.getView().showTipNotification(ResManager.loadKDString("检测到组织“{0}”存在下级组织，但您没有移除这些下级组织的权限，无法移除组织“{1}”。", "OtherStructTreeView_1", "hrmp-haos-formplugin", e.getValue().getString("name"), e.getValue().getString("name")));
            });
            return true;
        }

        return false;
    }

    /**
     * 移除节点的逻辑
     * 1、移除的目标是包含整个子树
     * 2、移除成功后，更新leaf标识
     *
     * @param selectedNodes 要移除的节点id
     * @return 被移除的节点id集合, 包含子节点(不包含条件过滤)
     */
    protected List<String> deleteNodes(List<String> selectedNodes) {
        // Expands the selection to full subtrees, with descendants of one selected node removed
        // from the remaining selection.
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        getAllDeleteNode(this.rootNode, selectedNodes, allDeleteNodeIds);
        // This is the list that gets returned. It is filled through getAllChildren and is separate
        // from the ids sent to the control.
        List<String> deleteNodeIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(allDeleteNodeIds)) {
            return allDeleteNodeIds;
        }
        List<String> nodeIds = new ArrayList<>(allDeleteNodeIds.size());
        List<TreeNode> updateLeafNodes = new ArrayList<>(allDeleteNodeIds.size());
        for (String nodeId : allDeleteNodeIds) {
            // Deleting the root drops the whole model. Only the root id is sent to the control,
            // because its children go with it; every id of the tree is returned.
            if (nodeId.equals(this.rootNode.getId())) {
                //若删除节点是树的跟节点
                getAllChildren(deleteNodeIds, this.rootNode);
                this.rootNode = null;
                nodeIds = new ArrayList<>(1);
                nodeIds.add(nodeId);
                break;
            }
            nodeIds.add(nodeId);
            // A descendant whose ancestor was already detached earlier in this loop is no longer
            // reachable, so it is only deleted from the control.
            TreeNode node = OrgTreeUtils.getNode(this.rootNode, nodeId);
            if (node == null) {
                continue;
            }

            TreeNode parentNode = OrgTreeUtils.getNode(this.rootNode, node.getParentid());
            // A node with no parent found in the model is removed from the root's direct children.
            if (parentNode == null) {
                this.rootNode.deleteChildNode(nodeId);
                continue;
            }
            TreeNode treeNode = parentNode.deleteChildNode(nodeId);
            List<TreeNode> children = treeNode.getChildren();
            // Whether the node's subtree ids go into the returned list depends on the children of
            // the node that deleteChildNode returns. They are added when those children are empty
            // or do not include the node's id.
            if (CollectionUtils.isEmpty(children)) {
                getAllChildren(deleteNodeIds, node);
            } else {
                Set<String> childIds = children.stream().map(TreeNode::getId).collect(Collectors.toSet());
                if (!childIds.contains(nodeId)) {
                    getAllChildren(deleteNodeIds, node);
                }
            }
            //更新leaf，准备更新
            if (setTreeNodeLeaf(parentNode)) {
                updateLeafNodes.add(parentNode);
            }
        }
        this.treeView.deleteNodes(nodeIds);
        //移除节点后，更新父节点的leaf
        this.treeView.updateNodes(updateLeafNodes);
        return deleteNodeIds;
    }

    /**
     * 递归获取节点及其子节点
     */
    public void getAllChildren(List<String> deleteNodeIds, TreeNode treeNode) {
        // Collects ids in post-order: for A with child B, the result is [B, A].
        if (treeNode == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
            List<TreeNode> children = treeNode.getChildren();
            for (TreeNode child : children) {
                getAllChildren(deleteNodeIds, child);
            }
        }
        deleteNodeIds.add(treeNode.getId());
    }

    /**
     * 重点的父节点不参与递归
     * 添加父节点，会存在无意义的递归添加子节点
     *
     * @param parentId         挂载父节点
     * @param allTargetNodes   待添加组织的现有父节点
     * @param srcSelectedNodes 从源组织树选中的节点
     */
    private void removeAddedParentNode(String parentId, Map<String, TreeNode> allTargetNodes, List<String> srcSelectedNodes) {
        // With no mount parent, there are no ancestors to exclude.
        if ("".equals(parentId)) {
            return;
        }
        // Adding the mount parent under itself is meaningless, so it is removed from the
        // selection.
        srcSelectedNodes.remove(parentId);
        if (CollectionUtils.isEmpty(srcSelectedNodes)) {
            return;
        }
        // Example: with tree R→A→B mounted at B and selection [A, C], the ancestors are [B, A, R],
        // so the selection becomes [C].
        List<String> parentNodeIds = new ArrayList<>(srcSelectedNodes.size());
        //找到当前挂载组织的所有父组织
        findAllParentNodeIds(allTargetNodes, parentId, parentNodeIds);
        //去除待添加的父组织
        srcSelectedNodes.removeAll(parentNodeIds);
    }

    /**
     * Walks up through the map, starting with parentId itself. It stops at the first id not in the
     * map, such as the empty parent id of the top node. Ids are collected from the start node
     * upward.
     */
    private void findAllParentNodeIds(Map<String, TreeNode> allTargetNodes, String parentId, List<String> parentNodeIds) {
        TreeNode treeNode = allTargetNodes.get(parentId);
        if (treeNode == null) {
            return;
        }
        parentNodeIds.add(treeNode.getId());
        findAllParentNodeIds(allTargetNodes, treeNode.getParentid(), parentNodeIds);
    }


    /**
     * Takes the first selected id, adds its subtree, drops already covered ids from the remaining
     * selection, and recurses.
     */
    private void getAllDeleteNode(TreeNode rootNode, List<String> selectedNodes, List<String> allDeleteNodeIds) {
        if (!CollectionUtils.isEmpty(selectedNodes)) {
            String nodeId = selectedNodes.remove(0);
            TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
            if (node != null) {
                OrgTreeUtils.getAllNodeId(node, true, allDeleteNodeIds);
                //排除已经作为子节点移除的
                selectedNodes.removeAll(allDeleteNodeIds);
                getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
            }
        }
    }

    /**
     * 无子节点时将节点设置为叶子节点
     *
     * @param node
     * @return 是否设置为叶子节点
     */
    private boolean setTreeNodeLeaf(TreeNode node) {
        if (node == null) {
            return false;
        }
        // Children are set to null, not left as an empty list, when the node is marked a leaf.
        if (CollectionUtils.isEmpty(node.getChildren())) {
            node.setLeaf(true);
            node.setChildren(null);
            return true;
        }
        return false;
    }

    /**
     * 获取初始树节点数据
     *
     * @return 初始树节点数据集合
     */
    private List<OtherStructVO> getInitOtherStructList() {
        // Returns an immutable empty list when no snapshot exists, such as before initTree.
        String str = this.pageCache.get(CACHE_ALL_NODES_ORG_STRUCT);
        List<OtherStructVO> list = Collections.emptyList();
        if (!HRStringUtils.isEmpty(str)) {
            list = SerializationUtils.fromJsonStringToList(str, OtherStructVO.class);
        }
        return list;
    }

    public List<OtherStructVO> getOtherStructList() {
        List<OtherStructVO> allOtherStructList = getAllOtherStructList(new LinkedHashMap<>(16));
        // For a project whose enable value is "10", the full current list is returned with no
        // change types.
        if (HRStringUtils.equals(getStructProjectVO().getEnable(), "10")) {
            return allOtherStructList;
        }
        //重新构建变更数据(计算变更的类型)
        Map<Long, OtherStructVO> initMap = getInitOtherStructList().stream().collect(Collectors.toMap(OtherStructVO::getOrgId, v -> v));
        Map<Long, OtherStructVO> addMap = new HashMap<>(allOtherStructList.size());

        Iterator<OtherStructVO> it = allOtherStructList.iterator();
        while (it.hasNext()) {
            OtherStructVO vo = it.next();
            OtherStructVO beforeVO = initMap.get(vo.getOrgId());
            // An org missing from the snapshot counts as added. It is also kept in addMap so that
            // setAddOtherStructChangeType can refine its type.
            if (beforeVO == null) {
                vo.setChangeTypeId(ChangeTransactionConstants.ADD);
                addMap.put(vo.getOrgId(), vo);
                continue;
            }
            // Same parent as in the snapshot, or no parent in the snapshot, means unchanged, so
            // the record is dropped.
            if (beforeVO.getParentId() == null || beforeVO.getParentId().equals(vo.getParentId())) {
                it.remove();
            } else {
                vo.setChangeTypeId(ChangeTransactionConstants.PARENT);
            }
            // Whatever is left in initMap after the loop was removed from the tree.
            initMap.remove(beforeVO.getOrgId());
        }
        // Example: snapshot {A under R, B under R} and current {A under R, C under A} give C as
        // ADD and B as DISABLE; A is dropped.
        initMap.values().forEach(v -> {
            v.setChangeTypeId(ChangeTransactionConstants.DISABLE);
            allOtherStructList.add(v);
        });
        setAddOtherStructChangeType(addMap);
        return allOtherStructList;
    }

    /**
     * An org added to the tree may already have a structure row in this project. It becomes INFO
     * if the stored parentorg equals its new parent, and PARENT otherwise.
     */
    private void setAddOtherStructChangeType(Map<Long, OtherStructVO> addMap) {
        if (CollectionUtils.isEmpty(addMap)) {
            return;
        }
        DynamicObjectCollection col = queryColByOrgAndStructProject(structSimpleSelectFields(), addMap.keySet(), getStructProjectVO().getStructProjectId());
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        col.forEach(dy -> {
            // Rows are matched by the "id" alias from structSimpleSelectFields; rows with no
            // pending add are ignored.
            OtherStructVO otherStructVO = addMap.get(dy.getLong("id"));
            if (otherStructVO != null) {
                //状态
                otherStructVO.setChangeTypeId(dy.getLong("parentorg") == otherStructVO.getParentId() ? ChangeTransactionConstants.INFO : ChangeTransactionConstants.PARENT);
            }
        });
    }

    protected List<TreeNode> buildSrcSelectedNodeList(List<String> srcSelectedNodeIds, String parentId, TreeView orgTreeView) {
        //（2）构建要添加到目标组织树的节点
        Set<Long> idSet = srcSelectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        // Source rows come from the admin-org structure, not from this project.
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance().queryColByOrgAndStructProject(orgStructSelectFields(), idSet, AdminOrgConstants.ADMINORG_STRUCT);

        List<TreeNode> nodeList = new ArrayList<>(col.size());
        Map<String, TreeNode> longNumberMap = new HashMap<>(col.size());
        // 查询行政组织其他属性
        setExtendResultMap(col);
        col.forEach(dy -> {
            TreeNode node = buildTreeNodeByDy(dy);
            nodeList.add(node);
            // Indexes the new nodes by long number so that parents can be found among the
            // selection itself.
            longNumberMap.put(node.getLongNumber(), node);
        });
        //（3）整理节点的父id
        nodeList.forEach(node -> {
            // Strips the last "!" segment until a selected node matches. For example, with A "R!A"
            // and C "R!A!B!C" selected, "R!A!B" misses and "R!A" hits, so C becomes A's child. A
            // itself finds no match and goes under parentId.
            String longNumber = node.getLongNumber();
            TreeNode parentNode;
            while (true) {
                int index = longNumber.lastIndexOf("!");
                if (index == -1) {
                    node.setParentid(parentId);
                    break;
                }
                longNumber = longNumber.substring(0, index);
                parentNode = longNumberMap.get(longNumber);
                if (parentNode != null) {
                    node.setParentid(parentNode.getId());
                    // Nested nodes are attached to their selected ancestor here, so addNodes only
                    // has to add the nodes directly under the mount point.
                    parentNode.addChild(node);
                    break;
                }
            }
        });
        nodeList.forEach(node -> {
            // The long number was only needed for matching and is cleared before the nodes reach
            // the control.
            node.setLongNumber(null);
        });
        return nodeList;
    }

    private void showNoDataPerm() {
        // With full permission, the no-data panel is never shown.
        if ("true".equals(this.pageCache.get(CACHE_HAS_ALL_PERM))) {
            treeView.getView().setVisible(false, NO_DATA_AP);
            return;
        }
        if (rootNode == null) {
            // An empty tree shows the no-data panel in place of the flexpanelap7 panel.
            treeView.getView().setVisible(true, NO_DATA_AP);
            treeView.getView().setVisible(false, "flexpanelap7");
        } else {
            treeView.getView().setVisible(false, NO_DATA_AP);
        }
    }

    /**
     * 缓存初始树节点数据
     */
    private void cacheAllInitialNodes() {
        // Copies the serialized root-node data as it stands right after the superclass initTree.
        this.pageCache.put(CACHE_ALL_NODES_ORG_STRUCT, pageCache.get(getRootNodeKey()));
    }



    protected void addNodes(Map<String, TreeNode> allTargetNodes, List<TreeNode> srcSelectedList, String parentId) {
        if (CollectionUtils.isEmpty(srcSelectedList)) {
            return;
        }
        //（4）构建树数据
        Map<String, List<TreeNode>> parentNodeMap = srcSelectedList.stream().collect(Collectors.groupingBy(TreeNode::getParentid));
        //（5）添加节点到目标组织树上
        List<TreeNode> newTreeNodeList = parentNodeMap.get(parentId);
        // If no node hangs directly under the mount point, nothing is added.
        if (CollectionUtils.isEmpty(newTreeNodeList)) {
            return;
        }
        if (this.rootNode == null) {
            // In an empty tree the first new node becomes the root; all of the group is still sent
            // to the control.
            this.rootNode = newTreeNodeList.get(0);
        } else {
            // In a tree that already has a root, the mount parent must be in the map, since its
            // children list is changed in place.
            TreeNode parentNode = allTargetNodes.get(parentId);
            newTreeNodeList.forEach(parentNode::addChild);
            parentNode.setExpend(true);
            parentNode.setIsOpened(true);
        }

        this.treeView.addNodes(newTreeNodeList);
        this.treeView.expand(parentId);
    }

    private void initCacheHasAllPerm(boolean flag) {
        this.pageCache.put(CACHE_HAS_ALL_PERM, String.valueOf(flag));
    }

    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // A project whose enable value is "10" grants full permission.
        if ("10".equals(getStructProjectVO().getEnable())) {
            initCacheHasAllPerm(true);
            return new AuthorizedOrgResultWithSub(true);
        }
        // The creator gets full permission only when the system parameter for the project's org
        // allows it.
        if (RequestContext.get().getCurrUserId() == getStructProjectVO().getCreatorId() && SystemParamHelper.getCreatorHasPermission(getStructProjectVO().getOrgId())) {
            initCacheHasAllPerm(true);
            return new AuthorizedOrgResultWithSub(true);
        }

        Long userId = RequestContext.get().getCurrUserId();
        String permEntityId = "haos_structorgdetail";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = HRPermUtil.getAppIdFromShowParam(this.treeView.getView().getFormShowParameter());
        String propKey = "boid";
        // Calls the remote HR data-permission service, with the structure project id passed as a
        // custom parameter through getStructProjectCustomInParam.
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub", new Object[]{userId, appId, permEntityId, "47150e89000000ac", propKey, getStructProjectCustomInParam(propKey)});
        // The result is cached so that checkPerm and showNoDataPerm can read it in later requests.
        initCacheHasAllPerm(permResult.isHasAllOrgPerm());
        return permResult;
    }

    @Override
    protected Long getStructProjectId() {
        return getStructProjectVO().getStructProjectId();
    }

    private Boolean getExistsVirtual(DynamicObject dy) {
        if (existsVirtual == null) {
            // Decided once from the first row's type and reused for all later rows, so all rows
            // are expected to share that type.
            existsVirtual = dy.getDynamicObjectType().getProperty("isvirtualorg") != null;
        }
        return existsVirtual;
    }

    @Override
    protected void setNodeValue(TreeNode node, DynamicObject dy) {
        super.setNodeValue(node, dy);
        // 所在公司
        if (isShowBelongCompany() && AdminOrgConstants.ADMIN_ORG_TYPE_COMPANY_AND_AREA.contains(dy.getLong("adminorgtype.adminorgtypestd.id"))) {
            // Company-type orgs show their company in full-width brackets. For example, "Sales" in
            // company "East" becomes "Sales（East）"; with no company name the text is unchanged.
            String belongCompany = dy.getString("belongcompany.name");
            String name = dy.getString("name");
            name = HRStringUtils.isEmpty(belongCompany) ? name : name + "（" + belongCompany + "）";
            node.setText(name);
        }
        //虚拟组织
        if (getExistsVirtual(dy) && dy.getBoolean("isvirtualorg")) {
            // The property check comes first so that types lacking isvirtualorg are never asked
            // for it.
            setVirtualLabel(node);
        }
        // 后缀图标：新增虚拟组织、编辑
        setSuffixIconProps(node);
        // 自定义参数显示
        if (CollectionUtils.isEmpty(extendResultMap)) {
            return;
        }
    }

    /**
     * Collects the ids of enabled nodes, skipping nodeId and its whole subtree. A disabled node is
     * left out, but its children are still visited.
     */
    public void fillNodeSetNoContainsIdAndChild(Set<String> nodeIdSet, TreeNode node, String nodeId) {
        if (node == null) {
            return;
        }
        if (node.getId().equals(nodeId)) {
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


    public String getCurrentLongName(String parentId) {
        // Uses the current cached tree, not the initial snapshot, so unsaved moves are reflected.
        String rootNodeCache = pageCache.get(getRootNodeKey());
        if (HRStringUtils.isEmpty(rootNodeCache)) {
            return "";
        }
        //生成树
        List<OtherStructVO> structList = SerializationUtils.fromJsonStringToList(rootNodeCache, OtherStructVO.class);
        if (CollectionUtils.isEmpty(structList)) {
            return "";
        }
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(structList.size());
        // Rebuilds bare nodes keyed by org id. A null parent becomes the empty parent id, which
        // ends the ancestor walk.
        Map<String, TreeNode> nodeMap = structList.stream().map(structVO -> {
            orgIdSet.add(structVO.getOrgId());
            return new TreeNode(structVO.getParentId() == null ? "" : String.valueOf(structVO.getParentId()), String.valueOf(structVO.getOrgId()), "");
        }).collect(Collectors.toMap(TreeNode::getId, v -> v));

        //设置名称
        DynamicObjectCollection orgDys = AdOrgRepository.getInstance().queryOriginalColByPks(orgSelectFields(), orgIdSet);
        //设置从结构中修改的行政组织名
        DynamicObjectCollection editCol = this.getTreeView().getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Names edited in the form's entry rows take precedence over the stored org names.
        Map<Long, String> editMap = editCol.stream().collect(Collectors.toMap(dy -> dy.getLong("orgid"), editDy -> editDy.getString("name")));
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
        // The ancestors are collected from parentId upward and then joined in reverse. For
        // example, R→A→B with parentId B and separator "_" gives "R_A_B".
        findAllParentNodeIds(nodeMap, parentId, parentNodeIds);
        String nameSeparator = HaosOrgUnitServiceHelper.getFullNameSep();
        for (int i = parentNodeIds.size() - 1; i >= 0; i--) {
            longName.append(nodeMap.get(parentNodeIds.get(i)).getText()).append(nameSeparator);
        }
        // Drops the trailing separator; an empty path gives an empty string.
        return longName.length() == 0 ? "" : longName.substring(0, longName.length() - nameSeparator.length());
    }

    private boolean isShowBelongCompany() {
        if (showBelongCompany == null) {
            // Company names are shown unless the custom parameter is exactly "false". The answer
            // is memoized per instance.
            showBelongCompany = !"false".equals(treeView.getView().getFormShowParameter().getCustomParam("company_name_visible"));
        }
        return showBelongCompany;
    }

    public Map<String, Object> getStructProjectCustomInParam(String prop) {
        Map<String, Object> map = new HashMap<>();
        // Scopes the permission query to this structure project, keyed by the given property name.
        map.put("hr_dataperm_structprojectid_prop_" + prop, Collections.singletonList(this.getStructProjectVO().getStructProjectId()));
        return map;
    }

    protected String orgStructSelectFields() {
        // The aliases make structure rows expose the same field names as org rows, and
        // structlongnumber drives parent resolution in buildSrcSelectedNodeList.
        return "structlongnumber,parentorg,adminorg.id id,adminorg.name name,adminorg.enable enable,adminorg.isvirtualorg isvirtualorg,adminorg.tobedisableflag tobedisableflag,adminorg.belongcompany.name belongcompany.name,adminorg.adminorgtype.adminorgtypestd adminorgtype.adminorgtypestd.id";
    }

    protected String structSimpleSelectFields() {
        // Only the org id and stored parent are needed to choose between INFO and PARENT.
        return "adminorg.id id,parentorg";
    }

    protected DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Set<Long> orgIds, Long structProjectId) {
        // Kept as an overridable hook so that subclasses can change how the rows of added orgs are
        // loaded.
        return AdminOrgStructRepository.getInstance().queryColByOrgAndStructProject(selectFields, orgIds, structProjectId);
    }
}
