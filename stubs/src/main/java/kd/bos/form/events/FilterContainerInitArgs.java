// Stand-in for the platform class of this name: the common filter columns of a list's filter panel,
// before their default values narrow the list.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return commonFilterColumns.stream().filter(c -> fieldName.equals(c.getFieldName())).findFirst().orElse(null);
    }
}
