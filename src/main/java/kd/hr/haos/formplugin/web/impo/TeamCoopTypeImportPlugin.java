/*
 * Narrows the import's "orgteamtype" reference lookup to the single record whose id is
 * AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID, on top of the default filters.
 */
package kd.hr.haos.formplugin.web.impo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class TeamCoopTypeImportPlugin implements HRImportPlugin {
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs beforeQueryRefBdEventArgs) {
        // The default lookup behaviour runs first, so the filters read below already include the
        // framework's own conditions.
        HRImportPlugin.super.beforeQueryRefBd(beforeQueryRefBdEventArgs);
        String fieldId = beforeQueryRefBdEventArgs.getFieldId();
        if (HRStringUtils.equals(fieldId, "orgteamtype")) {
            // The filter array is copied into a list so the extra condition can be appended before
            // converting back.
            List<QFilter> filterList = Arrays.stream(beforeQueryRefBdEventArgs.getFilters()).collect(Collectors.toList());
            //团队，增加过滤条件
            filterList.add(new QFilter("id", "=", AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID));
            beforeQueryRefBdEventArgs.setFilters(filterList.toArray(new QFilter[0]));
        }
    }
}
