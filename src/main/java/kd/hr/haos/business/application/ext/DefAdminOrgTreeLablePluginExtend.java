package kd.hr.haos.business.application.ext;

import kd.sdk.hr.haos.formplugin.extpoint.IAdminOrgTreeLabelExtPlugin;

/**
 * 行政组织树节点标签扩展点的默认实现：不附加节点信息，由二次开发的扩展插件补充
 */
public class DefAdminOrgTreeLablePluginExtend implements IAdminOrgTreeLabelExtPlugin {
}
