/*
 * Carries one staff plan's id, name, organization, year, modify time and staff cycle into the
 * remaining-staff query.
 */
package kd.hr.haos.business.domain.staff.models;

import java.util.Date;

/**
 * 编制使用情况查询的编制信息概要
 */
public class RemainStaffBO {
    private long staffId;
    private String name;
    private long orgId;
    private Date year;
    private Date modifyTime;
    /**
     * Must be set before RemainStaffQueryFactory builds a service, because the cycle's start and
     * end dates bound the detail rows returned.
     */
    private StaffCycle staffCycle;

    public long getStaffId() {
        return staffId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Date getYear() {
        return year;
    }

    public void setYear(Date year) {
        this.year = year;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public StaffCycle getStaffCycle() {
        return staffCycle;
    }

    public void setStaffCycle(StaffCycle staffCycle) {
        this.staffCycle = staffCycle;
    }
}
