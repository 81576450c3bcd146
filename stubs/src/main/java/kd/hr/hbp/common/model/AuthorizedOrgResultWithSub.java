// Stand-in for the platform class of this name: the admin orgs a user may see, each with whether
// its subordinates are included and its long number in the structure, or all orgs.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResultWithSub {
    private boolean hasAllOrgPerm;
    private List<OrgSubInfo> hasPermOrgsWithSub = new ArrayList<>();

    public AuthorizedOrgResultWithSub() {
    }

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }

    public void setHasPermOrgsWithSub(List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    @Override
    public String toString() {
        return hasAllOrgPerm ? "all orgs" : "orgs " + hasPermOrgsWithSub;
    }
}
