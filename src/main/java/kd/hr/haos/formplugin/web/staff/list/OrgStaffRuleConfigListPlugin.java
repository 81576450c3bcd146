/*
 * Adjusts the staff rule config list: it clears the default on the organisation-name common filter
 * and sorts rows by organisation, then by year, both descending.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class OrgStaffRuleConfigListPlugin extends HRDataBaseList {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.forEach(filterColumn -> {
            if (filterColumn.getFieldName().equals("org.name")) {
                filterColumn.setDefaultValue(null);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Sets a fixed order without calling the superclass handler.
        event.setOrderBy("org desc,year desc");
    }
}
