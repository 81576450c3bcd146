// Stand-in for the platform class of this name: one field of a list's filter panel and the values
// it starts with; those values narrow the list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** One starting value, or none when it is null. */
    public void setDefaultValue(Object value) {
        defaultValues = value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
    }

    public void setDefaultValues(Object... values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }
}
