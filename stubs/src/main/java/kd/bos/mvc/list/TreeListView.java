// Part of the stand-in host: the tree beside a list (what IListView.getTreeListView gives). The
// tree plug-ins build its nodes (initializeTree), or else the list form's metadata names the
// entity whose rows make them; a click on a node makes it the current node, whose filters from
// the tree plug-ins (buildTreeListFilter), or on the metadata's list field, narrow the list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public class TreeListView implements ITreeListView, ITreeModel, TreeNodeClickListener {
    /** The key of the tree control of a tree list form. */
    static final String TREE_KEY = "treeview";
    private static final String VIRTUAL_ROOT = "0";
    private final ListView list;
    private TreeNode root;
    private Object currentNodeId;
    private List<QFilter> nodeFilters = new ArrayList<>();
    private boolean listening;

    TreeListView(ListView list) {
        this.list = list;
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public TreeView getTreeView() {
        TreeView treeView = list.getControl(TREE_KEY);
        if (!listening) {
            listening = true;
            treeView.addTreeNodeClickListener(this);
        }
        return treeView;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    List<QFilter> getNodeFilters() {
        return nodeFilters;
    }

    /** The tree plug-ins build the nodes; the tree shows them, on the node the user was on or the root. */
    void build() {
        list.fireTree(p -> p.initializeTree(list.event()));
        if (root == null && design() != null) {
            root = designedRoot(design());
        }
        TreeView treeView = getTreeView();
        treeView.deleteAllNodes();
        if (root == null) {
            Journal.add("[" + list.getFormId() + "] tree: no root");
            currentNodeId = null;
            nodeFilters = new ArrayList<>();
            return;
        }
        treeView.addNode(root);
        Journal.add("[" + list.getFormId() + "] tree:" + describe(root, ""));
        TreeNode current = currentNodeId == null ? null : root.getTreeNode(String.valueOf(currentNodeId));
        goTo(current == null ? root : current);
    }

    /** The tree the list form's metadata gives: "tree": {entity, parent (field), field (of the list), filter}. */
    private JSONObject design() {
        JSONObject f = Meta.file(list.getFormId());
        return f == null ? null : f.getJSONObject("tree");
    }

    /** The stored rows of the tree's entity under their parents; one top row is the root, else a root holds them. */
    private static TreeNode designedRoot(JSONObject design) {
        String filter = design.getString("filter");
        List<DynamicObject> rows = Store.current().load(design.getString("entity"),
                filter == null ? null : new QFilter[]{QFilter.of(filter)}, "number", -1);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        rows.forEach(r -> nodes.put(Values.text(r.getPkValue()), new TreeNode(null, Values.text(r.getPkValue()), r.getString("name"))));
        List<TreeNode> tops = new ArrayList<>();
        for (DynamicObject r : rows) {
            TreeNode node = nodes.get(Values.text(r.getPkValue()));
            TreeNode parent = nodes.get(String.valueOf(Values.toLong(r.getRaw(design.getString("parent")))));
            if (parent == null) {
                tops.add(node);
            } else {
                node.setParentid(parent.getId());
                parent.addChild(node);
            }
        }
        if (tops.size() == 1) {
            return tops.get(0);
        }
        TreeNode root = new TreeNode(null, VIRTUAL_ROOT, Meta.caption(design.getString("entity")));
        root.addChildren(tops);
        return root;
    }

    private static String describe(TreeNode node, String indent) {
        StringBuilder sb = new StringBuilder("\n    " + indent + node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> sb.append(describe(c, indent + "  ")));
        }
        return sb.toString();
    }

    private void goTo(TreeNode node) {
        currentNodeId = node.getId();
        if (!node.getId().equals(getTreeView().getTreeState().getFocusNodeId())) {
            getTreeView().focusNode(node);
        }
        BuildTreeListFilterEvent evt = new BuildTreeListFilterEvent(getTreeView(), node.getId());
        list.fireTree(p -> p.buildTreeListFilter(evt));
        nodeFilters = evt.getQFilters();
        if (design() != null && !VIRTUAL_ROOT.equals(node.getId())) {
            nodeFilters.add(new QFilter(design().getString("field"), "=", Values.toLong(node.getId())));
        }
        Journal.add("[" + list.getFormId() + "] tree node " + node.getId() + " filter " + nodeFilters);
    }

    /** A node was clicked in the tree: the tree plug-ins hear it, then the list shows that node's rows. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        list.fireTree(p -> p.treeNodeClick(evt));
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(evt.getNodeId()));
        if (node != null) {
            goTo(node);
            list.loadPage(0);
        }
    }

    /** The tree plug-ins read the current node again and give its filters anew. */
    void refreshCurrentNode() {
        if (currentNodeId != null) {
            RefreshNodeEvent evt = new RefreshNodeEvent(getTreeView(), currentNodeId);
            list.fireTree(p -> p.refreshNode(evt));
            TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(currentNodeId));
            if (node != null) {
                goTo(node);
            }
        }
    }

    @Override
    public void refreshTreeView() {
        build();
    }

    @Override
    public void focusRootNode() {
        if (root != null) {
            goTo(root);
        }
    }

    @Override
    public void refresh() {
        build();
    }
}
