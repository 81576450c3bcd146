/*
 * Feeds the remaining-staff list from a query service instead of the default list query. The
 * constructor hands the staff BO to a RemainStaffQueryFactory. Each getData call builds a count
 * service and a query service from the current query builder and copies rows into list objects. It
 * keeps the collection and the count in fields that getQueryResult returns later, so getData must
 * run before getQueryResult reports real values.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.haos.business.domain.staff.models.RemainStaffBO;
import kd.hr.haos.business.domain.staff.service.IRemainStaffQueryService;
import kd.hr.haos.business.domain.staff.service.impl.RemainStaffQueryFactory;

/**
 * 获取数据
 */
public class RemainStaffRemainDataProvider extends ListDataProvider {
    /**
     * Rows from the latest getData call; null until getData runs.
     */
    private DynamicObjectCollection dynamicObjectCollection;
    /**
     * -1 means no count has been taken yet; getQueryResult reports it unchanged in that case.
     */
    private int count = -1;

    private RemainStaffQueryFactory remainStaffQueryFactory = new RemainStaffQueryFactory();

    public RemainStaffRemainDataProvider(RemainStaffBO staffBO) {
        remainStaffQueryFactory.setStaffBO(staffBO);
    }

    @Override
    public DynamicObjectCollection getData(final int start, final int limit) {
        this.initContext(start, limit);
        // The count is taken before the data query, as a separate query through the factory, and
        // stored for getQueryResult.
        this.count = this.countWithoutData();
        // 获取用户的实际排序字段
        this.remainStaffQueryFactory.setRealOrderByExp(this.getOrderByExpr());

        IRemainStaffQueryService remainStaffQueryService = this.remainStaffQueryFactory.buildQueryDataService(this.getQueryBuilder());
        // try-with-resources closes the DataSet once the rows are copied, including when an
        // exception is thrown.
        try (DataSet query = remainStaffQueryService.query()) {
            // 将DataSet的数据拷贝到列表数据集合
            DynamicObjectType mainEntityType = this.getQueryBuilder().getReturnEntityType();
            dynamicObjectCollection = new DynamicObjectCollection(mainEntityType, null);
            // 行政组织及其层级、类型的数据类型
            DynamicObjectType adminOrgDyType = ((BasedataProp) mainEntityType.getProperty("adminorg")).getDynamicComplexPropertyType();
            DynamicObjectType adminOrgLayerDyType = ((BasedataProp) adminOrgDyType.getProperty("adminorglayer")).getDynamicComplexPropertyType();
            DynamicObjectType adminOrgTypeDyType = ((BasedataProp) adminOrgDyType.getProperty("adminorgtype")).getDynamicComplexPropertyType();
            Iterator<Row> iterator = query.iterator();
            // Copies at most limit rows, fewer if the DataSet runs out; with a limit of 20 and 7
            // rows, 7 list rows result.
            for (int i = 0; i < limit && iterator.hasNext(); i++) {
                Row row = iterator.next();
                DynamicObject listRow = new DynamicObject(mainEntityType);
                // Only id, staff type and the admin org (name, number, boid, id, layer name and
                // type name) are filled; other list fields stay at their defaults.
                dynamicObjectCollection.add(listRow);
                listRow.set("id", row.getLong("id"));
                DynamicObject adminOrgDy = new DynamicObject(adminOrgDyType);
                adminOrgDy.set("name", row.getString("adminorg.name"));
                adminOrgDy.set("number", row.getString("adminorg.number"));
                adminOrgDy.set("boid", row.getLong("adminorg.boid"));
                adminOrgDy.set("id", row.getLong("adminorg.id"));
                listRow.set("stafftype", row.getString("stafftype"));
                listRow.set("adminorg", adminOrgDy);
                DynamicObject adminOrgLayer = new DynamicObject(adminOrgLayerDyType);
                adminOrgDy.set("adminorglayer", adminOrgLayer);
                adminOrgLayer.set("name", row.getString("adminorg.adminorglayer.name"));
                DynamicObject adminOrgType = new DynamicObject(adminOrgTypeDyType);
                adminOrgDy.set("adminorgtype", adminOrgType);
                adminOrgType.set("name", row.getString("adminorg.adminorgtype.name"));
            }
            return dynamicObjectCollection;
        }
    }

    /**
     * 返回带有当前数据及总数的查询结果
     *
     * @return 查询结果
     */
    @Override
    public QueryResult getQueryResult() {
        // Falls back to a new QueryResult if the superclass returns none, then overrides both
        // counts and the collection with this provider's values.
        QueryResult result = super.getQueryResult();
        if (result == null) {
            result = new QueryResult();
        }
        result.setDataCount(this.count);
        result.setBillDataCount(this.count);
        result.setCollection(this.dynamicObjectCollection);
        return result;
    }

    /**
     * Each of these three methods runs a new count query instead of reusing the stored count.
     */
    public int getMaxCount() {
        return this.countWithoutData();
    }

    public int getBillDataCount() {
        return this.countWithoutData();
    }

    public int getRealCount() {
        return this.countWithoutData();
    }

    private int countWithoutData() {
        return this.remainStaffQueryFactory.buildCountService(this.getQueryBuilder()).count();
    }
}
