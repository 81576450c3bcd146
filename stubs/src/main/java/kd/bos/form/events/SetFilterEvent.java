// Stand-in for the platform class of this name: the filters and order a list is about to query
// with. Plug-ins add to or replace them; the list queries with the merged filters and the order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private List<QFilter> dataPermQFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters, List<QFilter> dataPermQFilters, String orderBy) {
        super(source);
        this.qFilters = new ArrayList<>(qFilters);
        this.dataPermQFilters = new ArrayList<>(dataPermQFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<? extends Object> filters) {
        List<QFilter> list = new ArrayList<>();
        filters.forEach(f -> list.add((QFilter) f));
        this.dataPermQFilters = list;
    }

    /** Filters of base-data core control: none in the stand-in host. */
    public List<QFilter> getBasedataCoreQFilters() {
        return new ArrayList<>();
    }

    /** The data-permission filter of special rules: none in the stand-in host. */
    public QFilter getSpecialDataPermQFilter() {
        return null;
    }

    /** The main-org filter of the list: none in the stand-in host. */
    public QFilter getMainOrgQFilter() {
        return null;
    }

    /** All filters the list queries with: the plain, custom and data-permission ones. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        all.addAll(dataPermQFilters);
        all.removeIf(java.util.Objects::isNull);
        return all;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
