// Stand-in for the platform class of this name: a tree control. It keeps the nodes it was sent, the
// focused node and the checked nodes; the user's clicks, double clicks, drags
// and suffix-icon clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeSuffixIconClickEvent;
import kd.bos.form.control.events.TreeSuffixIconClickListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private String focusId;
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();
    private final List<TreeSuffixIconClickListener> iconListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public void addTreeSuffixIconClickListeners(TreeSuffixIconClickListener listener) {
        iconListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        nodeClickListeners.clear();
        dragListeners.clear();
        iconListeners.clear();
    }

    /** The node of this id, or null. */
    public TreeNode getNode(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    /** Adds a node (with its children) under its parent when the tree holds it, else as a root. */
    public void addNode(TreeNode node) {
        attach(node);
        putState("add", node.describe());
    }

    public void addNodes(List<TreeNode> nodes) {
        List<String> shown = new ArrayList<>();
        for (TreeNode n : nodes) {
            attach(n);
            shown.add(n.describe());
        }
        putState("add", shown);
    }

    private void attach(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        TreeNode old = getNode(node.getId());
        if (old != null) {
            remove(node.getId());
        }
        if (parent == null) {
            roots.add(node);
        } else if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
            parent.addChild(node);
        }
    }

    private void remove(String id) {
        if (!roots.removeIf(r -> id.equals(r.getId()))) {
            roots.forEach(r -> r.deleteChildNode(id));
        }
        checked.remove(id);
        if (id.equals(focusId)) {
            focusId = null;
        }
    }

    public void deleteNodes(List<String> ids) {
        ids.forEach(this::remove);
        putState("delete", new ArrayList<>(ids));
    }

    public void deleteAllNodes() {
        if (roots.isEmpty()) {
            return;
        }
        roots.clear();
        checked.clear();
        focusId = null;
        putState("nodes", "[]");
    }

    /** Shows the node's new text, labels and flags (its place in the tree stays). */
    public void updateNode(TreeNode node) {
        TreeNode old = getNode(node.getId());
        if (old != null && old != node) {
            old.setText(node.getText());
            old.setLongNumber(node.getLongNumber());
            old.setData(node.getData());
            old.setDisabled(node.isDisabled());
            old.getLabelPara().clear();
            old.getLabelPara().addAll(node.getLabelPara());
            if (node.getChildren() != null) {
                old.setChildren(node.getChildren());
            }
        }
        putState("update", node.describe());
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    public void focusNode(TreeNode node) {
        focusId = node.getId();
        putState("focus", node.getId());
    }

    public void checkNode(TreeNode node) {
        checkNodes(Collections.singletonList(node.getId()));
    }

    /** The user (or a plug-in) checks the nodes of these ids, which the tree must hold. */
    public void checkNodes(List<String> ids) {
        for (String id : ids) {
            if (getNode(id) == null) {
                throw new IllegalArgumentException("no node " + id + " in tree " + getKey());
            }
            if (!checked.contains(id)) {
                checked.add(id);
            }
        }
        putState("checked", new ArrayList<>(checked));
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(new ArrayList<>(ids));
        putState("checked", new ArrayList<>(checked));
    }

    public void expand(String id) {
        putState("expand", id);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    private TreeNode existing(String id) {
        TreeNode n = getNode(id);
        if (n == null) {
            throw new IllegalArgumentException("no node " + id + " in tree " + getKey());
        }
        return n;
    }

    /** The user clicks (or double clicks) a node: it gets the focus, then the listeners hear it. */
    public void clickNode(String id, boolean twice) {
        TreeNode n = existing(id);
        focusNode(n);
        TreeNodeEvent evt = new TreeNodeEvent(this, n.getParentid(), id);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            if (twice) {
                l.treeNodeDoubleClick(evt);
            } else {
                l.treeNodeClick(evt);
            }
        }
    }

    /** The user drags a node under another parent; the listeners move it. */
    public void dragNode(String id, String toParentId) {
        TreeNode n = existing(id);
        TreeNodeDragEvent evt = new TreeNodeDragEvent(this, id, n.getParentid(), toParentId);
        for (TreeNodeDragListener l : new ArrayList<>(dragListeners)) {
            l.treeNodeDragged(evt);
        }
    }

    public void clickSuffixIcon(String id, String iconId) {
        existing(id);
        TreeSuffixIconClickEvent evt = new TreeSuffixIconClickEvent(this, id, iconId);
        for (TreeSuffixIconClickListener l : new ArrayList<>(iconListeners)) {
            l.treeSuffixIconClick(evt);
        }
    }

    /** What the tree shows now: the focused node, the checked nodes and their data. */
    public class TreeState {
        public String getFocusNodeId() {
            return focusId;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = getNode(id);
                if (n != null) {
                    nodes.add(n.toMap());
                }
            }
            return nodes;
        }
    }
}
