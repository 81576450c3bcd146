/*
 * Holds the ids picked on confirm. Being a set, repeated ids collapse to one; the field is null
 * until set.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

import java.util.Set;

/**
 * 确认事件参数：选中的组织 id
 */
public class ConfirmBO {
    private Set<Long> selectedOrg;

    public Set<Long> getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(Set<Long> selectedOrg) {
        this.selectedOrg = selectedOrg;
    }
}
