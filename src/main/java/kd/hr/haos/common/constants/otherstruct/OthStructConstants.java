package kd.hr.haos.common.constants.otherstruct;

/**
 * 非标准架构（其他架构：组织、角色、人员角色关系）插件的常量标记接口
 */
public interface OthStructConstants {
}
