// Stand-in for the platform class of this name: one row of an older batch import has been set into
// the form's model; its source values are given.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
