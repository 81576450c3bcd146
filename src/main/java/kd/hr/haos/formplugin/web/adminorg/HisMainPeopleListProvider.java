/*
 * Serves list pages from an in-memory list of main persons instead of a query. getData slices the
 * list by start and limit and turns each model into a row of the list entity. It stamps the same
 * company and department names on every row and reports the full list size as the total.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.common.model.MainPersonModel;

/**
 * 历史主要人员列表的取数：不查库，按页给出插件准备好的主要人员，并带上组织的所属公司与所属部门
 */
public class HisMainPeopleListProvider extends ListDataProvider {
    private static final String LIST_ENTITY = "haos_hismainpeoplelist";

    private final List<MainPersonModel> modelList;
    private final String belongCompName;
    private final String belongDeptName;

    public HisMainPeopleListProvider(List<MainPersonModel> modelList, String belongCompName, String belongDeptName) {
        this.modelList = modelList;
        this.belongCompName = belongCompName;
        this.belongDeptName = belongDeptName;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(LIST_ENTITY);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        // A non-positive limit returns everything from start; otherwise the end is clamped. For
        // example, 25 models with start 20 and limit 10 give rows 20 to 24, and a start at or past
        // the size gives an empty page.
        int end = limit <= 0 ? modelList.size() : Math.min(modelList.size(), start + limit);
        for (int i = start; i < end; i++) {
            MainPersonModel model = modelList.get(i);
            DynamicObject row = new DynamicObject(type);
            // The row id is the model's list index, so it is unique within this list.
            row.set("id", (long) i);
            row.set("personname", model.getPersonName());
            row.set("personnumber", model.getPersonNumber());
            row.set("postype", model.getPosType());
            row.set("posname", model.getPosName());
            row.set("stdposname", model.getStdPosName());
            row.set("laborrelstatus", model.getLaborRelStatus());
            row.set("laborreltype", model.getLaborRelType());
            row.set("isprimary", model.isPrimary());
            row.set("startdate", model.getStartDate());
            row.set("enddate", model.getEndDate());
            row.set("belongcompany", belongCompName);
            row.set("belongdept", belongDeptName);
            rows.add(row);
        }
        getQueryResult().setCollection(rows);
        // The total is the whole list size, not the page size, so the pager counts all pages.
        getQueryResult().setDataCount(modelList.size());
        return rows;
    }
}
