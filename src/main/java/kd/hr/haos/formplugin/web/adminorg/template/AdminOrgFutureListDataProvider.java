/*
 * Loads pages of future administrative organization versions and, after each page, fills two
 * caller-owned maps keyed by version id: change-log rows and the latest future full-name row.
 * getListFields makes sure boid is selected, because setData maps each row's boid to its version
 * id to join both lookups. Both maps are filled with putAll, so they must be non-null and mutable.
 */
package kd.hr.haos.formplugin.web.adminorg.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgFullNameRepository;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

public class AdminOrgFutureListDataProvider extends HRExactMatchBasedataListDataProvider {
    //变更原因集合
    private Map<Long,DynamicObject> failDataMap;
    //完整组织名称
    private Map<Long,DynamicObject> fullNameMap;

    public AdminOrgFutureListDataProvider(Map<Long, DynamicObject> failDataMap,
                                           Map<Long,DynamicObject> fullNameMap) {
        this.failDataMap = failDataMap;
        this.fullNameMap = fullNameMap;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection resultColl = super.getData(start, limit);
        setData(resultColl);
        return resultColl;
    }


    @Override
    public List<ListField> getListFields() {
        // Adds a boid column only when no field already uses that key, so setData can always read
        // it.
        List<ListField> listFields = super.getListFields();
        boolean boIdExist = false;
        for (ListField listField : listFields) {
            if ("boid".equals(listField.getListFieldKey())) {
                boIdExist = true;
                break;
            }
        }

        if (!boIdExist) {
            ListField boField = new ListField("boid");
            boField.setFieldName("boid");
            listFields.add(boField);
        }

        return listFields;
    }

    private void setData(DynamicObjectCollection dynamicObjectCollection) {
        if (!dynamicObjectCollection.isEmpty()) {
            // Maps boid to version id; if two rows share a boid, the later row's id wins.
            Map<Long, Long> boIdToVidMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());

            for (DynamicObject row : dynamicObjectCollection) {
                boIdToVidMap.put(row.getLong("boid"), row.getLong("id"));
            }

            failDataMap.putAll(new AdminOrgChangeLogService().getChangeLogMapByVids(Lists.newArrayList(boIdToVidMap.values())));

            // Selects full-name rows for these organizations whose enddate is after now, that is,
            // rows still valid or starting in the future.
            QFilter qFilter = new QFilter("adminorg", "in", boIdToVidMap.keySet());
            qFilter.and(new QFilter("enddate", ">", HRDateTimeUtils.getNowDate()));
            DynamicObject[] fullNameDys = OrgFullNameRepository.getInstance().loadHisDateFullNameDys(qFilter);
            // Sorting ascending by startdate and keeping the second row on a key clash leaves the
            // latest-starting row. Example: rows starting on day 1 and day 5 for one organization
            // keep the day 5 row, stored under the version id found through boIdToVidMap.
            fullNameMap.putAll(Arrays.stream(fullNameDys).sorted((dy1, dy2) -> {
                Date d1Date = dy1.getDate("startdate");
                Date d2Date = dy2.getDate("startdate");
                return d1Date.compareTo(d2Date);
            }).collect(Collectors.toMap(dy -> boIdToVidMap.get(dy.getLong("adminorg.id")),
                    Function.identity(), (dy1, dy2) -> dy2)));
        }
    }
}
