/*
 * Maps the staff cycle ids from OrgStaffConstants to the year cycle and the month cycle.
 */
package kd.hr.haos.business.domain.staff.models;

import java.util.Arrays;

import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 编制周期：年度、月度
 */
public enum StaffCycleEnum {
    YEAR(OrgStaffConstants.STAFF_CYCLE_YEAR),
    MONTH(OrgStaffConstants.STAFF_CYCLE_MONTH);

    private final long id;

    StaffCycleEnum(long id) {
        this.id = id;
    }

    /** 按编制周期 id 取周期 */
    public static StaffCycleEnum getInstance(long id) {
        // Searches the constants in order. An id that matches none throws IllegalArgumentException
        // rather than returning null.
        return Arrays.stream(values()).filter(cycle -> cycle.id == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown staff cycle " + id));
    }
}
