// Stand-in for the platform interface of this name: the nodes of a tree list's tree and the node
// the user is on.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();
}
