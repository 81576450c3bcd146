// Stand-in for the platform class of this name: the editor of a reference field. Its lookup opens
// the referenced entity's lookup list (beforeF7Select on the listeners, then the entity's base-data
// controller, named by the "controller" entry of its metadata file) and puts the rows chosen there
// into the field; typed text is looked up in the store the same way; the referenced record opens for
// viewing unless a detail-view listener cancels it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.base.AbstractBasedataController;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();
    private QFilter searchFilter;
    private int f7Row;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
        viewDetailListeners.clear();
    }

    /** The filter of the text the user typed, while it is looked up. */
    public QFilter getSearchFilter() {
        return searchFilter;
    }

    private String baseEntityId() {
        Object p = getProperty();
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId();
    }

    /** Clicking the field opens its lookup list. */
    @Override
    public void click() {
        showF7(0);
    }

    /** Opens the lookup list for the field in this row (0 for a field of the head). */
    public void showF7(int row) {
        ListShowParameter list = listParameter("click");
        if (list == null) {
            return;
        }
        f7Row = row;
        CloseCallBack callBack = new CloseCallBack(this, getKey());
        callBack.setControlKey(getKey());
        list.setCloseCallBack(callBack);
        getView().showForm(list);
    }

    /** Looks the typed text up by number or name; a single match goes into the field. */
    public List<DynamicObject> lookUp(String text, int row) {
        searchFilter = new QFilter("number", "like", "%" + text + "%").or("name", "like", "%" + text + "%");
        try {
            ListShowParameter list = listParameter("getLookUpList");
            if (list == null) {
                return Collections.emptyList();
            }
            List<QFilter> filters = list.getListFilterParameter().all();
            filters.add(searchFilter);
            List<DynamicObject> found = Store.current().load(baseEntityId(), filters.toArray(new QFilter[0]), null, -1);
            List<Object> ids = new ArrayList<>();
            found.forEach(o -> ids.add(o.getPkValue()));
            Journal.add("[" + getView().getFormId() + "] lookup " + getKey() + " \"" + text + "\": " + ids);
            if (found.size() == 1) {
                ListSelectedRowCollection chosen = new ListSelectedRowCollection();
                chosen.add(new ListSelectedRow(ids.get(0)));
                fill(chosen, row);
            }
            return found;
        } finally {
            searchFilter = null;
        }
    }

    /** The lookup list of the referenced entity, as the listeners and the controller leave it; null if cancelled. */
    private ListShowParameter listParameter(String sourceMethod) {
        String entity = baseEntityId();
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(entity);
        list.setFormId(FormMetadataCache.getListFormConfig(entity).getF7ListFormId());
        list.setLookUp(true);
        list.setMultiSelect(getProperty() instanceof MulBasedataProp);
        list.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, getProperty(), list, sourceMethod);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            Journal.add("[" + getView().getFormId() + "] lookup of " + getKey() + " cancelled");
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
        String controller = Meta.file(entity) == null ? null : Meta.file(entity).getString("controller");
        if (controller != null) {
            try {
                ((AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance())
                        .buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(this, list));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create controller " + controller, e);
            }
        }
        return list;
    }

    /** The lookup list closed: the rows it returned go into the field; a clear flag empties it. */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            fill((ListSelectedRowCollection) evt.getReturnData(), f7Row);
        }
    }

    private void fill(ListSelectedRowCollection rows, int row) {
        if (rows.isEmpty() && !rows.isClearFlag()) {
            return;
        }
        Object value;
        if (getProperty() instanceof MulBasedataProp) {
            MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection(
                    ((MulBasedataProp) getProperty()).getDynamicCollectionItemPropertyType(), null);
            rows.forEach(r -> items.addNew().set("fbasedataid", r.getPrimaryKeyValue()));
            value = items;
        } else {
            value = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        }
        getView().getModel().setValue(getKey(), value, row);
    }

    /** Opens the referenced record of this row for viewing, unless a detail-view listener cancels it. */
    public void viewDetail(int row) {
        Object value = getView().getModel().getValue(getKey(), row);
        if (!(value instanceof DynamicObject)) {
            return;
        }
        BeforeF7ViewDetailEvent before = new BeforeF7ViewDetailEvent(this, row, ((DynamicObject) value).getPkValue());
        for (Consumer<BeforeF7ViewDetailEvent> l : new ArrayList<>(viewDetailListeners)) {
            l.accept(before);
        }
        if (before.isCancel()) {
            return;
        }
        BaseShowParameter detail = new BaseShowParameter();
        detail.setFormId(baseEntityId());
        detail.setPkId(before.getPkId());
        detail.setStatus(OperationStatus.VIEW);
        detail.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(detail);
    }
}
