/*
 * Holds the ordered organizations shown in the drill-down navigation bar; the list is null until
 * set.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

import java.util.List;

import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 下钻导航条：从起点到当前组织的各级组织
 */
public class NavigationBar {
    private List<OrgModel> org;

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }
}
