// Stand-in for the platform class of this name: one bill of an import, as parsed from the file: its
// data ({main entity id: {field: value, reference: {number: ..}}}), where it sits in the sheet, and
// whether it adds a record ("new") or changes a stored one ("update", with that record's id).
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final String mainEntityId;
    private final JSONObject data;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private String opType;
    private Object pkId;

    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int startIndex, int endIndex) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
