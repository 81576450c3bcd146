package kd.hr.haos.common.constants.staff;

/**
 * 编制维度常量
 */
public interface DimensionConstants {
    /** 编制维度（含组合维度）实体 */
    String DIMENSION_ENTITY = "haos_dynamicdimension";
}
