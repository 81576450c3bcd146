/*
 * Plain holder pairing an administrative organization id with a change type id. Both are boxed
 * Longs and stay null until set.
 */
package kd.hr.haos.business.domain.staff.models;

/**
 * 使用组织分录参数：同步比对出的一个变动组织及其变动类型
 */
public class UseOrgEntryParamBO {
    /** 行政组织 */
    private Long adminOrgId;
    /** 变动类型 */
    private Long changeTypeId;

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }
}
