/*
 * Adds effective-date filters to lookup lists of organization details and offers two helpers for
 * removing list columns. Only lookup lists opened with a ListShowParameter get a filter. Either
 * the currently effective versions are used (scheme filter column without a search date), or the
 * versions valid on the search date when that date is not today.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class OrgDetailCommonListPlugin extends HRDataBaseList {
    protected static final Log LOGGER = LogFactory.getLog(OrgDetailCommonListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            Map<String, Object> customParams = listShowParameter.getCustomParams();
            LOGGER.info("isFromSchemeFilterColumn:" + customParams.containsKey("isFromSchemeFilterColumn") + " searchDate:" + customParams.containsKey("searchdate"));
            // Non-lookup lists get no extra filter; customParams is used without a null check.
            if (listShowParameter.isLookUp()) {
                // The current-effect filter applies only when isFromSchemeFilterColumn is present
                // and searchdate is absent.
                if(!customParams.containsKey("searchdate") && customParams.containsKey("isFromSchemeFilterColumn")){
                    listShowParameter.getListFilterParameter().getQFilters().add(QFilterHelper.createCurrentEffectDataFilter());
                }else if (customParams.containsKey("searchdate")) {
                    String searchDateStr = (String) customParams.get("searchdate");
                    try {
                        // Both dates are truncated to the day, so a searchdate of any time today
                        // adds no filter, while a past or future day adds a version filter for
                        // that day.
                        if (!HRDateTimeUtils.truncateDate(new Date()).equals(HRDateTimeUtils.truncateDate(HRDateTimeUtils.parseDate(searchDateStr)))) {
                            QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(HRDateTimeUtils.parseDate(searchDateStr));
                            listShowParameter.getListFilterParameter().getQFilters().add(filter);
                        }
                    } catch (ParseException parseException) {
                        LOGGER.info("OrgDetailCommonListPlugin date format error!");
                        throw new KDBizException("data format error!");
                    }
                }
            }
        }
    }

    /**
     * Removes only the first struct_parent_org.name column, and only when orgParent is false; with
     * true the list is never changed.
     */
    public void setListColumnVisible(boolean orgParent, List<IListColumn> listColumns) {
        for(int i = 0; i < listColumns.size(); ++i) {
            if (HRStringUtils.equals("struct_parent_org.name", listColumns.get(i).getListFieldKey()) && !orgParent) {
                listColumns.remove(i);
                break;
            }
        }
    }

    /**
     * Keeps the isvirtualorg column when isVirtualOrg is true; otherwise removes its first
     * occurrence.
     */
    public void setIsVirtualOrgListColumnVisible(List<IListColumn> listColumns, boolean isVirtualOrg) {
        if (isVirtualOrg) {
            return;
        } else {
            for(int i = 0; i < listColumns.size(); ++i) {
                if (HRStringUtils.equals("isvirtualorg", listColumns.get(i).getListFieldKey())) {
                    listColumns.remove(i);
                    break;
                }
            }
        }
    }

}
