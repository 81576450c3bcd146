// Stand-in for the platform class of this name: a coloured label shown after a tree node's text.
package kd.bos.entity.tree;

import java.util.LinkedHashMap;
import java.util.Map;

public class TreeNodeLabel {
    private String text;
    private String color;

    public TreeNodeLabel() {
    }

    public TreeNodeLabel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Map<String, String> returnPara() {
        Map<String, String> para = new LinkedHashMap<>();
        para.put("text", text);
        para.put("color", color);
        return para;
    }
}
