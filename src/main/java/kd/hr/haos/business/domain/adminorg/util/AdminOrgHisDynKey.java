/*
 * Maps the two history-model entities, administrative organisation and its structure, to the
 * entity keys the repositories pass to HRBaseServiceHelper.
 */
package kd.hr.haos.business.domain.adminorg.util;

/**
 * 行政组织历史模型相关实体标识
 */
public enum AdminOrgHisDynKey {
    /** 行政组织（历史模型：当前版本与历史版本） */
    ADMIN_ORG_KEY("haos_adminorgdetail"),
    /** 行政组织架构（时间轴模型） */
    ADMIN_STRUCT_KEY("haos_adminorgstruct");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
