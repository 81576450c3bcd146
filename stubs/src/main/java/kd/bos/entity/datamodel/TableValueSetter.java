// Stand-in for the platform class of this name: values for a batch of new entry rows, by field and
// row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, Map<Integer, Object>> values = new LinkedHashMap<>();
    private int count;

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            values.put(f, new LinkedHashMap<>());
        }
    }

    public TableValueSetter addField(String field, Object... rowValues) {
        Map<Integer, Object> column = values.computeIfAbsent(field, k -> new LinkedHashMap<>());
        for (Object v : rowValues) {
            column.put(column.size(), v);
        }
        count = Math.max(count, column.size());
        return this;
    }

    public void addRow(Object... rowValues) {
        List<String> fields = new ArrayList<>(values.keySet());
        for (int i = 0; i < rowValues.length && i < fields.size(); i++) {
            values.get(fields.get(i)).put(count, rowValues[i]);
        }
        count++;
    }

    public int getCount() {
        return count;
    }

    public Map<String, Map<Integer, Object>> getValues() {
        return values;
    }
}
