package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 架构方案常量
 */
public interface StructProjectConstants {
    /** 行政组织架构的默认条件：每次取一个新的过滤条件 */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT);
}
