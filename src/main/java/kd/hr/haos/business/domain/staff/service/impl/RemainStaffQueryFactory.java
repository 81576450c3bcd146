/*
 * Builds the list-page service and the count service for the remaining-staff view. Both use the
 * list's own filters plus a condition that keeps detail rows whose dates overlap the staff plan's
 * current cycle. The page service orders rows by the user's expression or the default order, reads
 * rows up to the end of the page, and copies the page into an in-memory DataSet. The count service
 * counts ids under the same filters.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.staff.models.RemainStaffBO;
import kd.hr.haos.business.domain.staff.models.StaffCycle;
import kd.hr.haos.business.domain.staff.service.IRemainStaffQueryService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制使用情况查询工厂：在列表的查询条件上只取编制信息当前编制期间的组织明细，用户未排序时按类型、组织编码排序
 */
public final class RemainStaffQueryFactory {
    private static final String DEFAULT_ORDER_BY = "stafftype asc, adminorg.number asc";
    private static final String[] LONG_FIELDS = {"id", "adminorg.id", "adminorg.boid"};
    private static final String[] TEXT_FIELDS = {"stafftype", "adminorg.name", "adminorg.number",
            "adminorg.adminorglayer.name", "adminorg.adminorgtype.name"};

    /**
     * Must be set, with its cycle, before either build method is called, because the inner service
     * reads it in its constructor.
     */
    private RemainStaffBO staffBO;
    private String realOrderByExp;

    public void setStaffBO(RemainStaffBO staffBO) {
        this.staffBO = staffBO;
    }

    public void setRealOrderByExp(String realOrderByExp) {
        this.realOrderByExp = realOrderByExp;
    }

    public IRemainStaffQueryService buildQueryDataService(QueryBuilder queryBuilder) {
        // A null or empty user order falls back to sorting by type, then by organization number.
        return new RemainStaffQueryService(queryBuilder, HRStringUtils.isEmpty(realOrderByExp) ? DEFAULT_ORDER_BY
                : realOrderByExp);
    }

    public IRemainStaffQueryService buildCountService(QueryBuilder queryBuilder) {
        // Counting needs no order, so none is passed.
        return new RemainStaffQueryService(queryBuilder, null);
    }

    private final class RemainStaffQueryService implements IRemainStaffQueryService {
        private final QueryBuilder queryBuilder;
        private final QFilter[] filters;
        private final String orderBy;

        RemainStaffQueryService(QueryBuilder queryBuilder, String orderBy) {
            this.queryBuilder = queryBuilder;
            this.orderBy = orderBy;
            StaffCycle cycle = staffBO.getStaffCycle();
            List<QFilter> all = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            // Overlap test: a row is kept when it starts no later than the cycle ends and ends no
            // earlier than the cycle starts.
            all.add(new QFilter("startdate", "<=", cycle.getEndDate()));
            all.add(new QFilter("enddate", ">=", cycle.getStartDate()));
            this.filters = all.toArray(new QFilter[0]);
        }

        @Override
        public DataSet query() {
            List<Field> fields = new ArrayList<>();
            // Field order, long fields then text fields, matches the select list built below, and
            // each value is read back by field name.
            Arrays.stream(LONG_FIELDS).forEach(name -> fields.add(new Field(name, DataType.LongType)));
            Arrays.stream(TEXT_FIELDS).forEach(name -> fields.add(new Field(name, DataType.StringType)));
            // Fetches start + limit rows, and the loop then skips the first start rows. For
            // example, start 20 with limit 10 reads 30 rows and appends rows 20 to 29; fewer rows
            // give a short or empty page.
            DynamicObjectCollection rows = QueryServiceHelper.query(queryBuilder.getEntityName(),
                    String.join(",", LONG_FIELDS) + "," + String.join(",", TEXT_FIELDS), filters, orderBy,
                    queryBuilder.getStart() + queryBuilder.getLimit());
            DataSetBuilder builder = Algo.create("RemainStaffQuery").createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
            for (int i = queryBuilder.getStart(); i < rows.size(); i++) {
                Object[] values = new Object[fields.size()];
                for (int f = 0; f < values.length; f++) {
                    values[f] = rows.get(i).get(fields.get(f).getName());
                }
                builder.append(values);
            }
            return builder.build();
        }

        @Override
        public int count() {
            // Loads every matching id and returns how many there are.
            return QueryServiceHelper.query(queryBuilder.getEntityName(), "id", filters).size();
        }
    }
}
