// Stand-in for the platform class of this name: a click on a suffix icon of a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeSuffixIconClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String nodeId;
    private final String iconId;

    public TreeSuffixIconClickEvent(Object source, String nodeId, String iconId) {
        super(source);
        this.nodeId = nodeId;
        this.iconId = iconId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getIconId() {
        return iconId;
    }
}
