package kd.hr.haos.common.constants.staff;

/**
 * 员工编制信息常量
 */
public interface OrgStaffConstants {
    /** 编制信息实体 */
    String STAFF_ENTITY = "haos_staff";
    /** 不占编规则策略实体：org 组织、rule 规则条件 */
    String STAFF_POLICY_ENTITY = "haos_staffrulepolicy";
    /**
     * 员工占编信息实体（时间轴模型）：org 组织、adminorg 责任组织、useorg 使用组织、occupy 是否占编、
     * transit 在途（空 在岗，1 入职、2 调入、3 调出、4 离职在途），规则条件按其字段书写
     */
    String PERSON_STAFF_ENTITY = "haos_personstaff";
    /**
     * 编制组织明细（编制使用情况列表所列）：staff 编制信息、adminorg 组织、stafftype 类型（1 责任组织、2 使用组织）、
     * staffnum 编制数、startdate~enddate 编制期间，历史模型 datastatus
     */
    String STAFF_ORG_ENTITY = "haos_remainstafflist";
    /** 编制类型-责任组织 */
    String STAFF_TYPE_DUTY = "1";
    /** 编制类型-使用组织 */
    String STAFF_TYPE_USE = "2";
    /** 编制周期-年度 */
    long STAFF_CYCLE_YEAR = 1010L;
    /** 编制周期-月度 */
    long STAFF_CYCLE_MONTH = 1020L;
}
