/*
 * Exposes the separator placed between level names when full organization names are joined.
 */
package kd.hr.haos.common.util;

/**
 * 组织单元服务：组织完整名称的拼接规则
 */
public final class HaosOrgUnitServiceHelper {
    /** 组织完整名称中各级名称之间的分隔符 */
    private static final String FULL_NAME_SEP = "_";

    private HaosOrgUnitServiceHelper() {
    }

    public static String getFullNameSep() {
        return FULL_NAME_SEP;
    }
}
