// Stand-in for the platform class of this name: the rows about to be written: the column captions
// (key, seq from 0), the rows (column 0 holds the row number, so a column sits at its seq plus one)
// and per row number (from 1) the record's id under "default".
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {
    private final List<KeyValue> fieldCaptions;
    private final List<List<Object>> listDataRows;
    private final Map<Integer, Map<String, Object>> rowDataPkIds;

    public BeforeWriteDataEventArgs(List<KeyValue> fieldCaptions, List<List<Object>> listDataRows,
                                    Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.fieldCaptions = fieldCaptions;
        this.listDataRows = listDataRows;
        this.rowDataPkIds = rowDataPkIds;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }
}
