/*
 * Fills the nodbstrfield column of a mobile org list with the value returned by
 * OrgBatchBillHelper.getBelongCompanyByAdId. beforePackageData collects the ids on the current
 * page and fetches the map in one call, dated by query_date or today. packageData then formats
 * each cell from that map, so it relies on beforePackageData having run for the same page.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * 行政组织移动端查询界面
 */
public final class AdminOrgMobListPlugin extends HRDataBaseMobList {

    private static final String KEY_LONG_NAME = "nodbstrfield";
    /**
     * Replaced on every beforePackageData call and null until the first one; holds only ids from
     * the current page.
     */
    private Map<Long, String> idVsLongName;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        Set<Long> idSet = e.getPageData()
            .stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // 按查询日期取行政组织的所属公司
        this.idVsLongName = OrgBatchBillHelper.getBelongCompanyByAdId(idSet, this.getCustomDate());
    }

    @Override
    public void packageData(PackageDataEvent e) {
        String fieldName = ((ColumnDesc) e.getSource()).getKey();
        if (KEY_LONG_NAME.equals(fieldName)) {
            // An id missing from the map shows an empty string instead of failing.
            e.setFormatValue(this.idVsLongName.getOrDefault(e.getRowData().getLong("id"),""));
        }
    }

    private Date getCustomDate() {
        // Reads the same query_date parameter as the other mobile org lists, so all of them
        // resolve the date the same way.
        String dateString = (String) this.getView().getFormShowParameter().getCustomParam("query_date");
        return OrgDateTimeUtil.str2DateIfNullToday(dateString, true);
    }
}
