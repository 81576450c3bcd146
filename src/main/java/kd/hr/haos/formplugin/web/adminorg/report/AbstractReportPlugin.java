/*
 * Base form plugin that supplies the structure-project filter for report organization trees.
 */
package kd.hr.haos.formplugin.web.adminorg.report;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 组织报表界面插件基类
 */
public abstract class AbstractReportPlugin extends AbstractFormPlugin {

    /**
     * 报表组织树的架构方案过滤：默认为行政组织架构
     */
    protected QFilter getTreeStructProjectFilter() {
        // Returns a new filter on each call; subclasses may override it to use another project.
        return new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT);
    }
}
