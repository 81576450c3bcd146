// Stand-in for the platform class of this name: finds nodes in an org tree.
package kd.bos.org.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public final class OrgTreeUtils {
    private OrgTreeUtils() {
    }

    /** The node of this id at or below root, or null. */
    public static TreeNode getNode(TreeNode root, Object nodeId) {
        return root == null || nodeId == null ? null : root.getTreeNode(String.valueOf(nodeId));
    }

    /** Adds the ids below node (and node's own first when includeSelf), depth first. */
    public static void getAllNodeId(TreeNode node, Boolean includeSelf, List<String> ids) {
        if (node == null) {
            return;
        }
        if (Boolean.TRUE.equals(includeSelf) && !ids.contains(node.getId())) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> getAllNodeId(c, Boolean.TRUE, ids));
        }
    }
}
