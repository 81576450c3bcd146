// Stand-in for the type ListDataProvider.getQueryBuilder gives: what a list page queries: the
// entity and its type, the selected fields, the filters, the order and the page.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final String entityName;
    private final String selectFields;
    private final List<QFilter> filters;
    private final String orderBy;
    private final int start;
    private final int limit;

    public QueryBuilder(String entityName, String selectFields, List<QFilter> filters, String orderBy, int start, int limit) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
        this.start = start;
        this.limit = limit;
    }

    public String getEntityName() {
        return entityName;
    }

    public MainEntityType getReturnEntityType() {
        return Meta.entityType(entityName);
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
