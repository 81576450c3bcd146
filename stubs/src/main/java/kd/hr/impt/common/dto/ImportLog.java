// Stand-in for the platform class of this name: the log of an import run, holding the errors written
// against rows of the sheet (by their start index); a row with an error is not imported.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.common.dto.WriteRowLogParam;

public class ImportLog {
    private final Map<Integer, List<String>> rowErrors = new LinkedHashMap<>();

    public void writeRowLog(WriteRowLogParam param) {
        writeRowLog(param.getSheetName(), param.getStartIndex(), param.getEndIndex(), param.getMessage());
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowErrors.computeIfAbsent(startIndex, k -> new ArrayList<>()).add(message);
    }

    /** The errors written against the row that starts at this index (empty when none). */
    public List<String> getRowErrors(int startIndex) {
        return rowErrors.getOrDefault(startIndex, new ArrayList<>());
    }
}
