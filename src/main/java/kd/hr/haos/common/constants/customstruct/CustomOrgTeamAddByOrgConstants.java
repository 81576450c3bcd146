package kd.hr.haos.common.constants.customstruct;

/**
 * 自定义架构“从行政组织添加”页面的常量标记接口
 */
public interface CustomOrgTeamAddByOrgConstants {
}
