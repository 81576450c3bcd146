// Stand-in for the platform enum of this name: the entities an admin org tree is built from.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {
    /** The structure rows: one per org in a structure project, with its parent and long number. */
    ADMIN_STRUCT("haos_adminorgstruct"),
    /** The admin orgs themselves. */
    ADMIN_MAIN_ENTITY("haos_adminorgdetail");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
