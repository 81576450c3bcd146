// Stand-in for the platform class of this name: the records to export, as queried; a plug-in may
// change their values before they are written.
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs {
    private final String extParams;
    private final List<DynamicObject> dataList;

    public AfterQueryDataEventArgs(String extParams, List<DynamicObject> dataList) {
        this.extParams = extParams;
        this.dataList = dataList;
    }

    public String getExtParams() {
        return extParams;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }
}
