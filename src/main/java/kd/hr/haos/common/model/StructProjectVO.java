/*
 * Immutable value object carrying a structure project's ids, status text, creator and
 * virtual-organization flag. All values are fixed in the constructor and only read back through
 * getters.
 */
package kd.hr.haos.common.model;

/**
 * 架构方案的主要信息：方案、根组织、业务组织、状态（10 为待启用）、创建人、是否包含虚拟组织
 */
public class StructProjectVO {
    private final Long structProjectId;
    private final Long rootOrgId;
    private final Long orgId;
    private final String enable;
    private final Long creatorId;
    private final boolean includeVirtualOrg;

    /**
     * Stores the arguments as given, with no null checks, so any of the Long ids may be null.
     */
    public StructProjectVO(Long structProjectId, Long rootOrgId, Long orgId, String enable, Long creatorId,
                           boolean includeVirtualOrg) {
        this.structProjectId = structProjectId;
        this.rootOrgId = rootOrgId;
        this.orgId = orgId;
        this.enable = enable;
        this.creatorId = creatorId;
        this.includeVirtualOrg = includeVirtualOrg;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public Long getRootOrgId() {
        return rootOrgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getEnable() {
        return enable;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    /**
     * Returns the primitive flag, so it is never null.
     */
    public boolean getIncludeVirtualOrg() {
        return includeVirtualOrg;
    }
}
