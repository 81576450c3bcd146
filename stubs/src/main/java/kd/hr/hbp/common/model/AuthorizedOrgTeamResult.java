// Stand-in for the platform class of this name: per structure project, the orgs a user may see,
// or all orgs.
package kd.hr.hbp.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult {
    private boolean hasAllOrgPerm;
    private Map<Long, List<Long>> hasPermOrgTeamMap = new LinkedHashMap<>();

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    @Override
    public String toString() {
        return hasAllOrgPerm ? "all orgs" : "orgs by structure project " + hasPermOrgTeamMap;
    }
}
