/*
 * Rebuilds the data filter of the future-effect organization detail list from the custom
 * parameters of the list show parameter. Any incoming datastatus filter is replaced either by a
 * filter on the effect date in effectdatefuture or by a fixed status set, narrowed by
 * iscurrentversion. Ids listed in passIds are then OR-ed in so that they always show.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class OrgDetaiFuturelList extends HRDataBaseList {
    protected static final Log LOGGER = LogFactory.getLog(OrgDetaiFuturelList.class);

    private static final String EFFECT_DATE_FUTURE = "effectdatefuture";

    /**
     * 过滤组织取到的记录
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // Only top-level filters whose property is datastatus are removed; this happens even when
        // no replacement filter is added below.
        super.setFilter(event);
        // 清除过滤条件中数据状态的过滤条件
        event.getQFilters()
                .removeIf(filter ->
                        Objects.nonNull(filter) && HRStringUtils.equals(filter.getProperty(), "datastatus"));
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            Map<String, Object> customParams = listShowParameter.getCustomParams();
            QFilter effectdateFilter;
            // effectdatefuture must hold a millisecond timestamp boxed as Long, which is turned
            // into a Date and then a version filter for that one point in time.
            if (customParams != null && customParams.get(EFFECT_DATE_FUTURE) != null) {
                long effectdateTime = (long) customParams.get(EFFECT_DATE_FUTURE);
                LOGGER.info("OrgDetaiFuturelList params effectdateTime :" + effectdateTime);
                Date effectdate = new Date(effectdateTime);
                effectdateFilter = QFilterHelper.createIncludeFutrueHisVersionFilterByOnePoint(effectdate);
            } else {
                effectdateFilter = new QFilter("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
            }
            // Defaults to "0"; a supplied iscurrentversion custom param must be a String, or the
            // cast fails.
            String versionStr = "0";
            if (customParams != null && customParams.get("iscurrentversion") != null) {
                versionStr = (String) customParams.get("iscurrentversion");
            }
            effectdateFilter.and(new QFilter("iscurrentversion", "=", versionStr));
            // passIds must be a JSONArray; its ids are OR-ed with the date and version filter, so
            // those records appear even when they match neither.
            if (customParams != null && customParams.get("passIds") != null) {
                List<Object> addOrgIdSet = Arrays.asList(((JSONArray) customParams.get("passIds")).toArray());
                LOGGER.info("OrgDetaiFuturelList params addOrgIdSet :" + addOrgIdSet.toString());
                QFilter passIdFilter = new QFilter("id", "in", addOrgIdSet);
                effectdateFilter.or(passIdFilter);
            }
            // Only this one combined filter is appended, and only when the view was opened with a
            // ListShowParameter.
            event.getQFilters().add(effectdateFilter);
            LOGGER.info("OrgDetaiFuturelList filters:" + event.getQFilters().toString());
        }
    }
}
