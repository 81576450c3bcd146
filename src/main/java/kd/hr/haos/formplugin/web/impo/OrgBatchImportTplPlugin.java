/*
 * Filters reference columns of organisation import templates. Change scenes in NO_IMPT_SCENE are
 * excluded. Collaboration-relation types are limited to those whose orgteamtype is in
 * OTCLASSIFY_1010, minus the single COOPREL_TYPE_SUBORDINATION id. Other columns keep the
 * defaults.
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

public class OrgBatchImportTplPlugin implements HRImportPlugin {
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // The default hook runs first, so its filters are the ones extended below.
        HRImportPlugin.super.beforeQueryRefBd(args);
        String fieldId = args.getFieldId();
        if (HRStringUtils.equals(fieldId, "changescene")) {
            List<QFilter> filterList = Arrays.stream(args.getFilters()).collect(Collectors.toList());
            filterList.add(new QFilter("id", "not in", AdminOrgDetailConstants.NO_IMPT_SCENE));
            args.setFilters(filterList.toArray(new QFilter[0]));
        } else if (HRStringUtils.equals(fieldId, "coopreltype")) {
            List<QFilter> filterList = Arrays.stream(args.getFilters()).collect(Collectors.toList());
            filterList.add(new QFilter("orgteamtype.fbasedataid", "in", AdminOrgDetailConstants.OTCLASSIFY_1010));
            // Applied together with the classification filter, so a type must satisfy both to be
            // offered.
            filterList.add(new QFilter("id", "!=", AdminOrgDetailConstants.COOPREL_TYPE_SUBORDINATION));
            args.setFilters(filterList.toArray(new QFilter[0]));
        }
    }
}
