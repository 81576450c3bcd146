/*
 * A subclass picks the project and any extra filter. initTree builds the root once, adds it to the
 * control, and writes two cache entries keyed by the tree control's key: the serialised node tree
 * and the per-organisation OtherStructVO list. Instances created with isInitTree false read the
 * tree entry back in the constructor, so search, getRootNode and getAllOtherStructList then work
 * on the cached tree. Building runs in this order: query, in-memory permission trimming, then
 * buildTreeNode. Hook methods cover select fields, ordering, node text and extra data.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 架构方案组织树：按架构方案在页面生效日期有效的架构数据（haos_adminorgstruct）构建一棵组织树，
 * 没有全部权限时只显示有权限的组织及其到公共上级的路径（路径上无权限的组织置灰）。
 * 树与各组织的架构信息（OtherStructVO 列表）存于页面缓存，各请求新建的实例从缓存恢复树。
 */
public abstract class StructTreeView {
    /**
     * Separator between levels of a structure long number; prefix checks append it so that "1!2"
     * does not match "1!20".
     */
    private static final String SEP = "!";
    /**
     * Suffix that separates the serialised tree entry from the VO-list entry stored under the same
     * root key.
     */
    private static final String TREE_KEY_SUFFIX = "_tree";

    protected final TreeView treeView;
    protected final IPageCache pageCache;
    /**
     * Null when nothing is visible or when no tree was cached.
     */
    protected TreeNode rootNode;

    /**
     * @param isInitTree 是否为初始化树（随后调用 initTree）；否则从页面缓存恢复树
     */
    protected StructTreeView(TreeView treeView, boolean isInitTree) {
        this.treeView = treeView;
        this.pageCache = treeView.getView().getPageCache();
        if (!isInitTree) {
            // Only the tree entry is read back; a missing entry leaves rootNode null.
            String tree = pageCache.get(getRootNodeKey() + TREE_KEY_SUFFIX);
            rootNode = HRStringUtils.isEmpty(tree) ? null : SerializationUtils.fromJsonString(tree, TreeNode.class);
        }
    }

    protected abstract Long getStructProjectId();

    /** 构建树，送到树控件并缓存 */
    public void initTree() {
        rootNode = initRootNode();
        if (rootNode != null) {
            treeView.addNode(rootNode);
        }
        // The cache is written even when the root is null, which overwrites any earlier tree under
        // this key.
        updateRootNodeCache();
    }

    protected TreeNode initRootNode() {
        AuthorizedOrgResultWithSub permResult = getPermOrgResultWithSub();
        // No permission filter is passed to the query; permission is applied afterwards in memory
        // on the full result.
        DynamicObjectCollection col = queryValidColByStructProject(structSelectFields(), getStructProjectId(), null,
                getOtherQFilter(), getOrderBys());
        // With full permission every row is kept and the null set greys out nothing.
        if (permResult.isHasAllOrgPerm()) {
            return buildTreeNode(col, null);
        }
        Set<String> permStructSet = getPermStructSet(permResult.getHasPermOrgsWithSub(), col);
        // The common prefix of all permitted long numbers is their shared ancestor; an empty
        // prefix, with no permitted rows or nothing shared, falls back to defaultRootNode.
        String common = TreeAssistUtils.getCommonPrefixStructLongNumber(new ArrayList<>(permStructSet));
        if (HRStringUtils.isEmpty(common)) {
            return defaultRootNode();
        }
        // 有权限的组织，及其在公共上级之下的各级上级
        col.removeIf(dy -> {
            // A row stays if it is permitted, or if it sits at or under the common ancestor and is
            // an ancestor of some permitted row. For example, with common "1!2" and permitted
            // "1!2!5!7", row "1!2!5" stays (greyed out) while "1" and "1!2!6" are removed.
            String longNumber = dy.getString("structlongnumber");
            return !permStructSet.contains(longNumber) && !((longNumber.equals(common) || longNumber.startsWith(common + SEP))
                    && permStructSet.stream().anyMatch(perm -> perm.startsWith(longNumber + SEP)));
        });
        return buildTreeNode(col, permStructSet);
    }

    /** 有权限组织（含下级时连同其下级）的结构长编码 */
    private static Set<String> getPermStructSet(List<OrgSubInfo> permOrgs, DynamicObjectCollection col) {
        // Only long numbers present in the queried rows can be returned, so permitted
        // organisations outside this project or date drop out.
        Set<String> allLongNumbers = col.stream().map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        // A row matches a permission entry exactly, or as a descendant when that entry includes
        // subordinates; entries with no long number match nothing.
        return allLongNumbers.stream().filter(longNumber -> permOrgs.stream().anyMatch(perm -> perm.getLongStructNumber() != null
                && (longNumber.equals(perm.getLongStructNumber())
                || perm.isContainsSub() && longNumber.startsWith(perm.getLongStructNumber() + SEP)))).collect(Collectors.toSet());
    }

    /** 当前用户在架构方案中可查看的行政组织 */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // Scopes the permission lookup to this architecture project by its id.
        Map<String, Object> customParam = Collections.singletonMap("hr_dataperm_structprojectid_prop_boid",
                Collections.singletonList(getStructProjectId()));
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgsWithSub", new Object[]{RequestContext.get().getCurrUserId(),
                        HRPermUtil.getAppIdFromShowParam(treeView.getView().getFormShowParameter()), "haos_adminorgdetail",
                        "47150e89000000ac", "boid", customParam});
    }

    /** 无可显示组织时的根节点：空树 */
    protected TreeNode defaultRootNode() {
        // A null root leaves the control with no nodes.
        return null;
    }

    /**
     * 架构方案中在页面生效日期（见 getStructDate）有效的架构数据；没有其他条件时只取可用的组织
     */
    protected DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId,
                                                                   QFilter permQFilter, QFilter otherQFilter, String orderBys) {
        QFilter filter = new QFilter("structproject", "=", structProjectId);
        // Keeps only rows whose time-line range covers the date from getStructDate.
        filter.and(QFilterHelper.createTimeLineDataFilterByOnePoint(getStructDate()));
        // A supplied extra filter replaces the enable = 1 condition rather than adding to it,
        // which is how OrgStructTreeView includes disabled organisations.
        filter.and(otherQFilter == null ? new QFilter("adminorg.enable", "=", "1") : otherQFilter);
        filter.and(permQFilter);
        return QueryServiceHelper.query("haos_adminorgstruct", selectFields, new QFilter[]{filter}, orderBys);
    }

    /**
     * 页面的生效日期（bsed）；尚未填写时按页面架构方案取：待启用（enable 为 "10"）的取其生效日期（effdt），
     * 否则为今天；页面没有这两个字段时为今天
     */
    protected Date getStructDate() {
        DynamicObject data = treeView.getView().getModel().getDataEntity();
        if (data.containsProperty("bsed") && data.getDate("bsed") != null) {
            return data.getDate("bsed");
        }
        DynamicObject project = data.containsProperty("structproject") ? data.getDynamicObject("structproject") : null;
        return project != null && "10".equals(project.getString("enable")) ? project.getDate("effdt")
                : HRDateTimeUtils.getNowDate();
    }

    protected String getOrderBys() {
        // Sorting by level first puts every parent row before its children, which buildTreeNode
        // relies on.
        return "level asc," + OrgTreeUtils.getOrgSortColumn(false);
    }

    protected String structSelectFields() {
        // Aliases the adminorg fields to id, name, enable and tobedisableflag, so the node
        // builders read them by these short names.
        return "structlongnumber,parentorg,adminorg.id id,adminorg.name name,adminorg.enable enable,"
                + "adminorg.tobedisableflag tobedisableflag";
    }

    protected String orgSelectFields() {
        return "id,name,enable,tobedisableflag";
    }

    protected QFilter getOtherQFilter() {
        return null;
    }

    /** 子类按架构数据准备节点的其他信息 */
    protected void setExtendResultMap(DynamicObjectCollection col) {
    }

    /**
     * 按层级有序的架构数据构建树：第一个上级不在树中的组织为根，其余挂到上级下（上级不在树中的略去）；
     * 给出有权限的长编码时，其余组织置灰
     */
    protected TreeNode buildTreeNode(DynamicObjectCollection col, Set<String> permStructSet) {
        // The hook sees all rows before any node is built.
        setExtendResultMap(col);
        TreeNode root = null;
        Map<String, TreeNode> nodeMap = new HashMap<>(col.size());
        for (DynamicObject dy : col) {
            TreeNode node = buildTreeNodeByDy(dy);
            // Greying reads the long number before the next line clears it; with a null set
            // nothing is greyed out.
            node.setDisabled(permStructSet != null && !permStructSet.contains(node.getLongNumber()));
            // The long number is dropped after use, so the cached tree carries none.
            node.setLongNumber(null);
            // Because rows arrive level-ordered, a parent that was placed is already in nodeMap; a
            // row whose parent is absent is either the root or skipped.
            TreeNode parent = nodeMap.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            } else {
                // Orphans after the root are dropped and never registered, so their descendants
                // are dropped too.
                continue;
            }
            nodeMap.put(node.getId(), node);
        }
        return root;
    }

    protected TreeNode buildTreeNodeByDy(DynamicObject dy) {
        long parentId = dy.getLong("parentorg");
        // A parentorg of 0 becomes an empty parent id, which getAllOtherStructList reads back as a
        // null parent.
        TreeNode node = new TreeNode(parentId == 0L ? "" : String.valueOf(parentId), dy.getString("id"), dy.getString("name"));
        node.setLongNumber(dy.getString("structlongnumber"));
        setNodeValue(node, dy);
        return node;
    }

    /** 节点名称，停用与待停用的组织加标签 */
    protected void setNodeValue(TreeNode node, DynamicObject dy) {
        node.setText(dy.getString("name"));
        String label = null;
        // Disabled takes precedence: an organisation that is both disabled and pending disable
        // shows only the disabled label.
        if ("0".equals(dy.getString("enable"))) {
            label = ResManager.loadKDString("已停用", "StructTreeView_0", "hrmp-haos-formplugin");
        } else if (dy.containsProperty("tobedisableflag") && dy.getBoolean("tobedisableflag")) {
            label = ResManager.loadKDString("待停用", "StructTreeView_1", "hrmp-haos-formplugin");
        }
        if (label != null) {
            node.setLabelShowType(1);
            node.getLabelPara().add(new TreeNodeLabel(label, "#999999").returnPara());
        }
    }

    protected void getAllNodesMap(Map<String, TreeNode> nodeMap, TreeNode node) {
        if (node == null) {
            return;
        }
        // Pre-order: a node is recorded before its children, so a LinkedHashMap caller iterates
        // from the root down.
        nodeMap.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> getAllNodesMap(nodeMap, child));
        }
    }

    /** 树中各组织（先序）的架构信息，同时按组织放入 structMap */
    public List<OtherStructVO> getAllOtherStructList(Map<Long, OtherStructVO> structMap) {
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(16);
        getAllNodesMap(nodeMap, rootNode);
        nodeMap.values().forEach(node -> {
            OtherStructVO vo = new OtherStructVO();
            vo.setOrgId(Long.valueOf(node.getId()));
            vo.setParentId(HRStringUtils.isEmpty(node.getParentid()) ? null : Long.valueOf(node.getParentid()));
            // A greyed-out node lacks permission, so organisations kept only as path ancestors get
            // permFlag false.
            vo.setPermFlag(!node.isDisabled());
            structMap.put(vo.getOrgId(), vo);
        });
        // The list is built from structMap, so it also contains any entries the caller had already
        // put there.
        return new ArrayList<>(structMap.values());
    }

    protected String getRootNodeKey() {
        return "rootnode_" + treeView.getKey();
    }

    /** 缓存当前的树及其架构信息 */
    public void updateRootNodeCache() {
        // The VO list goes under the root key and the tree goes under the root key plus "_tree".
        pageCache.put(getRootNodeKey(), SerializationUtils.toJsonString(getAllOtherStructList(new LinkedHashMap<>(16))));
        pageCache.put(getRootNodeKey() + TREE_KEY_SUFFIX, SerializationUtils.toJsonString(rootNode));
    }

    /** 定位到第一个名称包含所给文字的组织 */
    public void search(String text) {
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(16);
        getAllNodesMap(nodeMap, rootNode);
        // Case-sensitive substring match, taking the first hit in pre-order (the root, then each
        // child subtree in turn); an empty text matches the first node that has text.
        TreeNode found = nodeMap.values().stream().filter(node -> node.getText() != null && node.getText().contains(text))
                .findFirst().orElse(null);
        if (found == null) {
            treeView.getView().showTipNotification(String.format(ResManager.loadKDString("未找到名称包含“%s”的组织。",
                    "StructTreeView_2", "hrmp-haos-formplugin"), text));
            return;
        }
        treeView.focusNode(found);
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public TreeView getTreeView() {
        return treeView;
    }
}
