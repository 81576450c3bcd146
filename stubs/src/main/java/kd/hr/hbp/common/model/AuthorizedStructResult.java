// Stand-in for the platform class of this name: the structure projects a user may use, or all.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedStructResult {
    private boolean hasAllStructPerm;
    private List<Long> hasPermStructs = new ArrayList<>();

    public boolean isHasAllStructPerm() {
        return hasAllStructPerm;
    }

    public void setHasAllStructPerm(boolean hasAllStructPerm) {
        this.hasAllStructPerm = hasAllStructPerm;
    }

    public List<Long> getHasPermStructs() {
        return hasPermStructs;
    }

    public void setHasPermStructs(List<Long> hasPermStructs) {
        this.hasPermStructs = hasPermStructs;
    }

    @Override
    public String toString() {
        return hasAllStructPerm ? "all structure projects" : "structure projects " + hasPermStructs;
    }
}
