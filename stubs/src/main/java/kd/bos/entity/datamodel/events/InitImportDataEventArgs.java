// Stand-in for the platform class of this name: the rows of an older batch import, before any is
// made into a record (field -> value, references as given); a form plug-in may cancel rows.
package kd.bos.entity.datamodel.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, String> cancelMessages = new LinkedHashMap<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Cancels the row at this index of the source list (entry rows are not kept apart here). */
    public void addCancelMessage(int index, int entryIndex, int subEntryIndex, String message) {
        cancelMessages.merge(index, message, (a, b) -> a + "; " + b);
    }

    public Map<Integer, String> getCancelMessages() {
        return cancelMessages;
    }
}
