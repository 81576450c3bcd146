// Stand-in for the platform class of this name: the records a reference column may match, as
// queried; a plug-in may replace them (null: none).
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterQueryRefBdEventArgs extends ImptEventArgs {
    private final String baseDataName;
    private final boolean importInvoke;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(ImptPluginContext context, String baseDataName, DynamicObject[] datas, boolean importInvoke) {
        super(context);
        this.baseDataName = baseDataName;
        this.datas = datas;
        this.importInvoke = importInvoke;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
