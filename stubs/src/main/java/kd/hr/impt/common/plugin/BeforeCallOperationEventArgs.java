// Stand-in for the platform class of this name: one group of rows is about to be saved; the
// operation run per entity (submitOPs) and its options may be changed, and so may the rows.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeCallOperationEventArgs extends ImptEventArgs {
    private final List<ImportBillData> importBillDatas;
    private final Map<String, String> submitOPs;
    private final Map<String, OperateOption> operateOptions;
    private DynamicObject[] dynamicObjects;
    private String groupName;

    public BeforeCallOperationEventArgs(ImptPluginContext context, String groupName, DynamicObject[] dynamicObjects,
                                        List<ImportBillData> importBillDatas, Map<String, String> submitOPs,
                                        Map<String, OperateOption> operateOptions) {
        super(context);
        this.groupName = groupName;
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
        this.submitOPs = submitOPs;
        this.operateOptions = operateOptions;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    /** The bills of the group's rows, in the same order. */
    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }
}
