// Stand-in for the platform class of this name: the grid of a list form (key "billlistap"). It
// shows the list view's page of rows: the selected and focused rows, the page size, the bill form
// listed and the data-permission filters the list queries with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Container {
    private final List<QueryExceedMaxCountListener> exceedListeners = new ArrayList<>();
    private final List<Consumer<AfterBindDataEvent>> bindListeners = new ArrayList<>();
    private List<QFilter> dataPermQFilters = new ArrayList<>();

    private ListView list() {
        return (ListView) getView();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    /** Lists another bill form (entity) from now on. */
    public void setBillFormId(String billFormId) {
        ((ListShowParameter) list().getFormShowParameter()).setBillFormId(billFormId);
        putState("billFormId", billFormId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public int getPageRow() {
        return list().getPageRow();
    }

    public void refreshData() {
        list().refresh();
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = new ArrayList<>(dataPermQFilters);
    }

    public void addQueryExceedMaxCountListener(QueryExceedMaxCountListener listener) {
        exceedListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        exceedListeners.clear();
        bindListeners.clear();
    }

    public List<QueryExceedMaxCountListener> getQueryExceedMaxCountListeners() {
        return exceedListeners;
    }

    public void addAfterBindDataListener(Consumer<AfterBindDataEvent> listener) {
        bindListeners.add(listener);
    }

    /** Tells the listeners that the grid has bound a page of rows. */
    public void fireAfterBindData() {
        AfterBindDataEvent evt = new AfterBindDataEvent(this);
        new ArrayList<>(bindListeners).forEach(l -> l.accept(evt));
    }

    /** The field clicked in the focused row. */
    public class EntryState {
        public String getFocusField() {
            return list().getFocusField();
        }
    }
}
