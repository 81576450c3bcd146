// Stand-in for the platform class of this name: the suffix icons of a tree node.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SuffixIconProps implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<SuffixIcon> suffixIcons = new ArrayList<>();
    private boolean suffixIconCanClick;

    public List<SuffixIcon> getSuffixIcons() {
        return suffixIcons;
    }

    public void setSuffixIcons(List<SuffixIcon> suffixIcons) {
        this.suffixIcons = suffixIcons;
    }

    public boolean isSuffixIconCanClick() {
        return suffixIconCanClick;
    }

    public void setSuffixIconCanClick(boolean suffixIconCanClick) {
        this.suffixIconCanClick = suffixIconCanClick;
    }
}
