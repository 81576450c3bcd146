// Stand-in for the platform class of this name: one node of a tree (id, parent id, text, data),
// with its children, labels and display flags. Nodes are found by id anywhere below this node.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private Object data;
    private String longNumber;
    private List<TreeNode> children;
    private List<Map<String, String>> labelPara = new ArrayList<>();
    private int labelShowType;
    private boolean disabled;
    private boolean expend;
    private boolean isOpened;
    private boolean leaf;
    private SuffixIconProps suffixIconProps;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** A node that may have children gets an (empty) child list, as the tree shows it expandable. */
    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            children = new ArrayList<>();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Removes the node of this id wherever it sits below this node; returns the node it was removed
     * from, or this node when none held it.
     */
    public TreeNode deleteChildNode(String childId) {
        TreeNode holder = holderOf(childId);
        if (holder == null) {
            return this;
        }
        holder.children.removeIf(c -> childId.equals(c.getId()));
        return holder;
    }

    private TreeNode holderOf(String childId) {
        if (children == null) {
            return null;
        }
        for (TreeNode c : children) {
            if (childId.equals(c.getId())) {
                return this;
            }
        }
        for (TreeNode c : children) {
            TreeNode h = c.holderOf(childId);
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    /** This node or the node of this id below it, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public List<Map<String, String>> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(List<TreeNodeLabel> labels) {
        labelPara = new ArrayList<>();
        labels.forEach(l -> labelPara.add(l.returnPara()));
    }

    public int getLabelShowType() {
        return labelShowType;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public SuffixIconProps getSuffixIconProps() {
        return suffixIconProps;
    }

    public void setSuffixIconProps(SuffixIconProps suffixIconProps) {
        this.suffixIconProps = suffixIconProps;
    }

    /** The node as the tree control keeps it: id, parentid, text, longnumber and data. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("parentid", parentid);
        map.put("text", text);
        map.put("isParent", children != null);
        map.put("longnumber", longNumber);
        map.put("data", data);
        return map;
    }

    /** The text with its labels, e.g. "华东公司 [已停用]". */
    public String describe() {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        for (Map<String, String> label : labelPara) {
            sb.append(" [").append(label.get("text")).append(']');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return id + " " + describe();
    }
}
