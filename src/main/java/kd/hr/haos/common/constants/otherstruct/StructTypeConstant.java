package kd.hr.haos.common.constants.otherstruct;

/**
 * 架构类型（haos_structtype）的常量标记接口
 */
public interface StructTypeConstant {
}
