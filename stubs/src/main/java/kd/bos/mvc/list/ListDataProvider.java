// Stand-in for the platform class of this name: reads a list's page of rows from the store with the
// list's filters and order. Plug-ins may subclass it and change the filters, the order, the fields
// or the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private List<ListField> listFields = new ArrayList<>();
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    /** The list view sets what is listed before it asks for a page. */
    public void setContext(String entityId, List<QFilter> filters, String orderBy, List<ListField> fields) {
        this.entityId = entityId;
        this.qFilters = new ArrayList<>(filters);
        this.orderByExpr = orderBy;
        this.listFields = new ArrayList<>(fields);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /** The fields the list's columns show (a new list on each call). */
    public List<ListField> getListFields() {
        return new ArrayList<>(listFields);
    }

    /** Fixes the query of one page: the filters, order and fields as they are now. */
    public void initContext(int start, int limit) {
        String select = getListFields().stream().map(ListField::getListFieldKey).collect(Collectors.joining(","));
        queryBuilder = new QueryBuilder(entityId, select, new ArrayList<>(getQFilters()), getOrderByExpr(), start, limit);
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** The rows from start (at most limit of them) that pass the filters, in the list's order. */
    public DynamicObjectCollection getData(int start, int limit) {
        initContext(start, limit);
        List<DynamicObject> all = Store.current().load(entityId, queryBuilder.getFilters(), queryBuilder.getOrderBy(), -1);
        DynamicObjectCollection page = new DynamicObjectCollection(Meta.entityType(entityId), null);
        for (int i = start; i < all.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        return page;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** How many rows pass the filters. */
    public int getBillDataCount() {
        return Store.current().load(entityId, getQFilters().toArray(new QFilter[0]), null, -1).size();
    }
}
