/*
 * Serves the version-list page of admin-org history records. On open it stores the version-list
 * page marker and a flag to skip filter container init as form custom parameters. It then swaps
 * the default list columns for those in the list metadata of "haos_adminorghis". Before each page
 * of rows is packaged, it takes the row ids, resolves each to its boid, reads that business
 * object's current version, and writes its firstbsed back into the matching row.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class AdminOrgHisListPlugin extends HRDataBaseList {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam("hisPage",
            HisPageEnum.VERSION_LIST_PAGE.getPage());
        e.getFormShowParameter().setCustomParam("isSkipFilterContainerInit", "true");
    }

    /**
     * 设置单据列表显示字段
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<ListColumn> listColumns = getListColumnByEntityId("haos_adminorghis");
        // Clearing first means only the metadata columns remain; if the metadata is missing, the
        // helper returns an empty list and the list is left with no columns.
        args.getListColumns().clear();
        args.getListColumns().addAll(listColumns);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);

        DynamicObjectCollection pageData = event.getPageData();
        // Only the ids on the current page are collected, so both lookups in queryFirstBsed stay
        // bounded by the page size.
        List<Long> ids = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Map<Long, Date> idToFirstBsedMap = queryFirstBsed(ids);

        pageData.forEach(dy -> {
            // Rows without a firstbsed property are skipped; a row whose id got no match in the
            // map is set to null.
            if (dy.containsProperty("firstbsed")) {
                dy.set("firstbsed", idToFirstBsedMap.get(dy.getLong("id")));
            }
        });
    }

    /**
     * Parses the cached BillList JSON and keeps only ListColumn controls that sit directly inside
     * a top-level Container; columns placed directly under the list or nested deeper are not
     * collected.
     */
    private List<ListColumn> getListColumnByEntityId(String entityId) {
        Map<String, Object> meta = FormMetadataCache.getListMeta(entityId);
        List<ListColumn> listColumns = new ArrayList<>();
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList)ControlTypes.fromJsonString(strBillList);

            for (Control item : list.getItems()) {
                if (item instanceof Container) {
                    List<Control> columns = ((Container)item).getItems();

                    for (Control column : columns) {
                        if (column instanceof ListColumn) {
                            listColumns.add((ListColumn)column);
                        }
                    }
                }
            }
        }

        return listColumns;
    }

    /**
     * Runs two queries: row id to boid, then the current version of each boid to its firstbsed,
     * keyed back to the row id.
     */
    private Map<Long, Date> queryFirstBsed(List<Long> adminOrgIdList) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter idFilter = new QFilter("id", "in", adminOrgIdList);
        DynamicObject[] boidArr = hrBaseServiceHelper.queryOriginalArray("id,boid", new QFilter[] {idFilter});
        List<Long> boidList = Arrays.stream(boidArr).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        // Several row ids may share a boid; e.g. ids 11 and 12 both with boid 5 give {5→[11, 12]},
        // so both rows receive the date.
        Map<Long, List<Long>> boToIdMap = Arrays.stream(boidArr).collect(Collectors.groupingBy(dy -> dy.getLong("boid"),
            Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList())));

        QFilter filter = new QFilter("id", "in", boidList);
        // Restricts the second query to the current version of each business object, so every row
        // shows the first date from that version, not from its own.
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] boDyns = hrBaseServiceHelper.queryOriginalArray("id, firstbsed", new QFilter[] {filter, iscurrentVersionFilter});
        Map<Long, Date> idToFirstBsedMap = new HashMap<>();
        for (DynamicObject dy : boDyns) {
            boToIdMap.get(dy.getLong("id")).forEach(id -> idToFirstBsedMap.put(id, dy.getDate("firstbsed")));
        }
        return idToFirstBsedMap;
    }
}
