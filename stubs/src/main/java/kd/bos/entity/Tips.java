// Stand-in for the platform class of this name: a hover or click tip shown beside a control.
package kd.bos.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString title;
    private LocaleString content;
    private String type;
    private String triggerType;
    private boolean isConfirm;
    private boolean showIcon;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    /** The tip as the client receives it. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (title != null) {
            map.put("title", title.getLocaleValue());
        }
        map.put("content", content == null ? null : content.getLocaleValue());
        map.put("type", type);
        map.put("trigger", triggerType);
        map.put("isConfirm", isConfirm);
        map.put("showIcon", showIcon);
        return map;
    }
}
