/*
 * Narrows the choices for the orgchangetype reference column during import, so that the ids in
 * AdminOrgDetailConstants.NO_IMPT_CHANGE_TYPE can never be matched; every other column keeps its
 * default filters.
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

public class HaosChangeSceneImportPlugin implements HRImportPlugin {
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // The default hook runs first, so the filters read back below already include whatever it
        // set.
        HRImportPlugin.super.beforeQueryRefBd(args);
        String fieldId = args.getFieldId();
        if (HRStringUtils.equals(fieldId, "orgchangetype")) {
            // Copied into a mutable list because the event returns an array, and the extra
            // condition must be appended before writing it back.
            List<QFilter> filterList = Arrays.stream(args.getFilters()).collect(Collectors.toList());
            filterList.add(new QFilter("id", "not in", AdminOrgDetailConstants.NO_IMPT_CHANGE_TYPE));
            args.setFilters(filterList.toArray(new QFilter[0]));
        }
    }
}
