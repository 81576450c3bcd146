// Stand-in for the platform class of this name: a click on a hyperlink cell of a bill list; its
// source is the list control.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final ListSelectedRow currentRow;
    private final DynamicObject rowData;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.currentRow = currentRow;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
