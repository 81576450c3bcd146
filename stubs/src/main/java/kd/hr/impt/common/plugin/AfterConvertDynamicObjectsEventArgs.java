// Stand-in for the platform class of this name: the valid rows as data entities, grouped by the
// name of the operation group that will save them; a plug-in may regroup them.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterConvertDynamicObjectsEventArgs extends ImptEventArgs {
    private final List<ImportBillData> importBillDatas;
    private Map<String, DynamicObject[]> dynamicObjects;

    public AfterConvertDynamicObjectsEventArgs(ImptPluginContext context, Map<String, DynamicObject[]> dynamicObjects,
                                               List<ImportBillData> importBillDatas) {
        super(context);
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }
}
