// Stand-in for the platform interface of this name: the tree beside a list; a node click narrows
// the list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Builds the tree again from the tree plug-ins. */
    void refreshTreeView();

    /** Focuses the root node, as a click on it would. */
    void focusRootNode();

    /** Builds the tree again, as refreshTreeView does. */
    void refresh();
}
