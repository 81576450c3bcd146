// Stand-in for the platform class of this name: an open list of an entity (the bill form id). It
// shows the stored rows that pass the list's filters; the user selects rows, and a lookup list
// returns the selected rows to its opener.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Filters;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    @Override
    protected String entityId() {
        String billFormId = getBillFormId();
        return billFormId != null ? billFormId : Meta.entityOf(getFormId());
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    /** The rows the list shows: the stored rows of its entity that pass its filters. */
    public List<DynamicObject> getListRows() {
        ListShowParameter p = (ListShowParameter) showParameter;
        List<QFilter> filters = p.getListFilterParameter().all();
        return Store.current().load(entityId(), filters.toArray(new QFilter[0]),
                p.getListFilterParameter().getOrderBy(), -1);
    }

    @Override
    public void afterOpen() {
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : getListRows()) {
            shown.add(row.getPkValue() + (row.containsProperty("name") ? " " + row.getString("name") : ""));
        }
        Journal.add("[" + getFormId() + "] rows: " + shown);
    }

    /** The user selects these rows; each must be one the list shows. */
    public void select(List<Object> ids) {
        List<DynamicObject> rows = getListRows();
        selectedRows.clear();
        for (Object id : ids) {
            DynamicObject row = rows.stream().filter(r -> Filters.same(r.getPkValue(), id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("row " + id + " is not in list " + getFormId()));
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            if (row.containsProperty("name")) {
                selected.setName(row.getString("name"));
            }
            if (row.containsProperty("number")) {
                selected.setNumber(row.getString("number"));
            }
            selectedRows.add(selected);
        }
        Journal.add("[" + getFormId() + "] selected " + ids);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection(selectedRows);
    }

    @Override
    public void refresh() {
        afterOpen();
    }
}
