// Stand-in for the platform class of this name: an error to write against rows of a sheet: the
// sheet, the rows it spans, the row and column it points at (not kept), and the message.
package kd.hr.hies.common.dto;

public class WriteRowLogParam {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final String message;

    public WriteRowLogParam(String sheetName, int startIndex, int endIndex, int rowIndex, int columnIndex, String message) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.message = message;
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

    public String getMessage() {
        return message;
    }
}
