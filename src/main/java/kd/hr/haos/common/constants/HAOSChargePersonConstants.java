package kd.hr.haos.common.constants;

/**
 * 负责人常量
 */
public interface HAOSChargePersonConstants {
}
