package kd.hr.haos.common.constants.staff;

/**
 * 编制规则配置常量
 */
public interface OrgStaffRuleConfigConstants {
    /** 编制规则配置实体 */
    String RULE_CONFIG_ENTITY = "haos_staffruleconfig";
}
