// Stand-in for the platform class of this name: the records matched by one row's value of a
// reference column; a plug-in may narrow them. Exactly one match sets the reference.
package kd.hr.impt.common.plugin;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterF7MatchedEventArgs extends ImptEventArgs {
    private final String fieldId;
    private final JSONObject data;
    private List<DynamicObject> baseDataDys;

    public AfterF7MatchedEventArgs(ImptPluginContext context, String fieldId, JSONObject data, List<DynamicObject> matched) {
        super(context);
        this.fieldId = fieldId;
        this.data = data;
        this.baseDataDys = matched;
    }

    public String getFieldId() {
        return fieldId;
    }

    /** The row's data of its main entity. */
    public JSONObject getData() {
        return data;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }
}
