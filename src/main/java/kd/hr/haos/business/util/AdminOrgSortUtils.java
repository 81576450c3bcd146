package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.hr.haos.business.domain.adminorg.models.OrgSortRuleDto;

/**
 * 行政组织排序规则：先按排序号（组织排序页面保存的顺序），再按编码
 */
public final class AdminOrgSortUtils {
    private static final String[] SORT_RULE = {"index asc", "number asc"};

    private AdminOrgSortUtils() {
    }

    /**
     * 组织排序规则
     *
     * @param fieldPrefix 排序字段前缀，如 "adminorg."；查询行政组织本身时为空串
     */
    public static OrgSortRuleDto getOrgSortRuleDto(String fieldPrefix) {
        String prefix = fieldPrefix == null ? "" : fieldPrefix;
        return new OrgSortRuleDto(Arrays.stream(SORT_RULE).map(field -> prefix + field).collect(Collectors.toList()));
    }
}
