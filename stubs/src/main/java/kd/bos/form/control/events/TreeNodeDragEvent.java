// Stand-in for the platform class of this name: a tree node dragged under another parent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeDragEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Object parentId;
    private final Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object parentId, Object toParentId) {
        super(source);
        this.nodeId = nodeId;
        this.parentId = parentId;
        this.toParentId = toParentId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getParentId() {
        return parentId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
