// Stand-in for the platform class of this name: the bills about to be validated; a plug-in may add
// fields to an entity's unique key (entity id -> "field,field").
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeValidateEventArgs extends ImptEventArgs {
    private final List<ImportBillData> billDatas;
    private Map<String, String> entityExtUniqueValMap = new HashMap<>();

    public BeforeValidateEventArgs(ImptPluginContext context, List<ImportBillData> billDatas) {
        super(context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }
}
