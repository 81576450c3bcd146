// Stand-in for the platform class of this name: the log of an older batch import: the errors
// written against rows (by their start index); a row with an error is not saved.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, List<String>> rowErrors = new LinkedHashMap<>();

    public void log(int startIndex, String message) {
        rowErrors.computeIfAbsent(startIndex, k -> new ArrayList<>()).add(message);
    }

    public List<String> getRowErrors(int startIndex) {
        return rowErrors.getOrDefault(startIndex, new ArrayList<>());
    }
}
