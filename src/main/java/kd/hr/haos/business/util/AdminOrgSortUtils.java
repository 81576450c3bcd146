/*
 * Builds the ordered sort list for admin org queries from the newest sort configuration plus fixed
 * fallbacks, each field with an optional prefix.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.haos.business.domain.adminorg.models.OrgSortRuleDto;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织排序规则：先按排序配置（haos_adminsortconfig，取最后保存的一条）的排序字段 sortfieldkey，
 * 再按排序号（组织排序页面保存的顺序）、编码；没有配置时只按排序号、编码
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
        // A null prefix is treated as the empty string.
        String prefix = fieldPrefix == null ? "" : fieldPrefix;
        DynamicObjectCollection configs = new HRBaseServiceHelper("haos_adminsortconfig")
                .queryOriginalCollection("sortfieldkey", null, "id desc", 1);
        String sortFieldKey = configs.isEmpty() ? null : configs.get(0).getString("sortfieldkey");
        // A missing or empty sortfieldkey adds no configured field.
        Stream<String> configured = HRStringUtils.isEmpty(sortFieldKey) ? Stream.empty() : Stream.of(sortFieldKey + " asc");
        // distinct drops the configured field when it equals a fallback; key "level" with prefix
        // "adminorg." gives ["adminorg.level asc", "adminorg.index asc", "adminorg.number asc"].
        return new OrgSortRuleDto(Stream.concat(configured, Arrays.stream(SORT_RULE)).distinct()
                .map(field -> prefix + field).collect(Collectors.toList()));
    }
}
