package kd.hr.haos.business.domain.staff.service;

import java.util.Map;

/**
 * 编制项目服务：组织的不占编规则策略
 */
public interface IStaffProjectService {
    /**
     * 按规则（org 组织、rule 规则条件）新增策略
     *
     * @return 策略 id；规则不可用时为 0
     */
    Long addPolicy(Map<String, Object> ruleMap);

    /** 删除策略；id 为 0 或不存在时不做处理 */
    void delPolicy(Long policyId);
}
