// Stand-in for the platform interface of this name: hears tree nodes dragged to a new parent.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent evt);
}
