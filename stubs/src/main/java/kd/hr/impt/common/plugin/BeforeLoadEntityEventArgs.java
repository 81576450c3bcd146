// Stand-in for the platform class of this name: the stored records the rows may update are about to
// be loaded with these filters; a plug-in may add to them.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeLoadEntityEventArgs extends ImptEventArgs {
    private List<QFilter> commonFilters;

    public BeforeLoadEntityEventArgs(ImptPluginContext context, List<QFilter> commonFilters) {
        super(context);
        this.commonFilters = commonFilters;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
