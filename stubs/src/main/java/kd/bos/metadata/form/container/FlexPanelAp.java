// Stand-in for the platform class of this name: a designed flex panel and how it lays out its items.
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp {
    private String direction;
    private String alignContent;
    private String alignItems;
    private String justifyContent;
    private Boolean wrap;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "direction", direction);
        put(map, "alignContent", alignContent);
        put(map, "alignItems", alignItems);
        put(map, "justifyContent", justifyContent);
        put(map, "wrap", wrap);
        return map;
    }
}
