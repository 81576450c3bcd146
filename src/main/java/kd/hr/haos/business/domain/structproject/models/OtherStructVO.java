/*
 * Mutable bean with plain getters and setters; it does no validation, so values such as a null
 * parentId are stored exactly as given.
 */
package kd.hr.haos.business.domain.structproject.models;

/**
 * 架构方案中的一个组织：组织、上级组织（根组织为空）、当前用户是否有其权限、本次调整的变动类型
 */
public class OtherStructVO {
    private Long orgId;
    private Long parentId;
    /**
     * Stays false until it is set.
     */
    private boolean permFlag;
    private Long changeTypeId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isPermFlag() {
        return permFlag;
    }

    public void setPermFlag(boolean permFlag) {
        this.permFlag = permFlag;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }
}
