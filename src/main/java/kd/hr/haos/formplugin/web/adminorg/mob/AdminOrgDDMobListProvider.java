/*
 * Keeps the mobile list empty: getData never queries, returns an empty collection and reports zero
 * rows.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

/**
 * 行政组织移动端下钻列表的数据提供：组织由下钻控件按列表的过滤条件自行查询展示，列表本身不取数
 */
public class AdminOrgDDMobListProvider extends HRExactMatchBasedataListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection empty = new DynamicObjectCollection();
        getQueryResult().setCollection(empty);
        // A zero total keeps the pager from offering further pages.
        getQueryResult().setDataCount(0);
        return empty;
    }
}
