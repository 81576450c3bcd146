// Stand-in for the platform class of this name: an icon after a tree node that the user can click.
package kd.bos.entity.tree;

import java.io.Serializable;

public class SuffixIcon implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String color;
    private String desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
