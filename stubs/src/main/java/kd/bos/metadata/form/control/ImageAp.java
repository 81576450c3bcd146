// Stand-in for the platform class of this name: a designed image, with its picture, corner radius
// and tip.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    private String imageKey;
    private String radius;
    private Tips ctlTips;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "imageKey", imageKey);
        put(map, "radius", radius);
        put(map, "ctlTips", ctlTips == null ? null : ctlTips.toMap());
        return map;
    }
}
