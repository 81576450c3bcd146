// Part of the stand-in host: the tree beside a list (what IListView.getTreeListView gives). The
// tree plug-ins build its nodes (initializeTree); a click on a node makes it the current node,
// whose filters from the tree plug-ins (buildTreeListFilter) narrow the list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Journal;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public class TreeListView implements ITreeListView, ITreeModel, TreeNodeClickListener {
    /** The key of the tree control of a tree list form. */
    static final String TREE_KEY = "treeview";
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

    /** Its tree control forgot the listeners of the last request: it listens again. */
    void listen() {
        listening = false;
        getTreeView();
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

    List<QFilter> getNodeFilters() {
        return nodeFilters;
    }

    /** The tree plug-ins build the nodes; the tree shows them, on the node the user was on or the root. */
    void build() {
        list.fireTree(p -> p.initializeTree(list.event()));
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
