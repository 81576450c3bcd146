/*
 * Wraps a view object for a custom control. success() creates the response, the optional setters
 * add the event name and status, and toMap flattens everything into an ordered map for the
 * control.
 */
package kd.hr.haos.common.model.customap;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 发给自定义控件的响应：是否成功、事件名、事件状态与视图数据
 */
public class ResponseData<T extends AbstractCustomApVO> {
    private final boolean success;
    private final T data;
    private String eventName;
    private String eventStatus;

    /**
     * Private, so success() is the only way to build one, and success is therefore always true.
     */
    private ResponseData(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T extends AbstractCustomApVO> ResponseData<T> success(T data) {
        return new ResponseData<>(true, data);
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    /** 控件读取的数据：success、eventName、eventStatus、data（视图数据的各属性） */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", success);
        map.put("eventName", eventName);
        map.put("eventStatus", eventStatus);
        // fastjson turns the view object into its JSON tree, so its getter properties become
        // nested keys.
        map.put("data", JSON.toJSON(data));
        return map;
    }
}
