package kd.hr.haos.common.constants.staff;

/**
 * 编制用工情况常量
 */
public interface StaffCaseConstants {
    /** 编制用工情况实体：employee 员工、empposorgrel 任职经历、adminorg 所属公司 */
    String STAFF_CASE_ENTITY = "haos_staffcase";
}
