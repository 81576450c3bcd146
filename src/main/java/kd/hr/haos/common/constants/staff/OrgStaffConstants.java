package kd.hr.haos.common.constants.staff;

/**
 * 员工编制信息常量
 */
public interface OrgStaffConstants {
    /** 编制信息实体 */
    String STAFF_ENTITY = "haos_staff";
    /** 编制项目实体 */
    String STAFF_PROJECT_ENTITY = "haos_staffproject";
    /** 不占编规则策略实体：org 组织、rule 规则条件 */
    String STAFF_POLICY_ENTITY = "haos_staffrulepolicy";
    /** 员工占编信息实体（时间轴模型）：org 组织、occupy 是否占编，规则条件按其字段书写 */
    String PERSON_STAFF_ENTITY = "haos_personstaff";
    /** 编制周期-年度 */
    long STAFF_CYCLE_YEAR = 1010L;
    /** 编制周期-月度 */
    long STAFF_CYCLE_MONTH = 1020L;
}
