// Stand-in for the platform class of this name: one bill has been parsed from the file.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterParseBillDataEventArgs extends ImptEventArgs {
    private final ImportBillData data;

    public AfterParseBillDataEventArgs(ImptPluginContext context, ImportBillData data) {
        super(context);
        this.data = data;
    }

    public ImportBillData getData() {
        return data;
    }
}
