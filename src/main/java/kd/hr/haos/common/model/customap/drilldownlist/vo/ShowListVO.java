/*
 * First-screen view data, the widest in this hierarchy. It extends NavigateVO with the
 * multi-select flag, a selected count and the selected organizations.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 首屏的视图数据：导航条、首层组织、是否多选与已选的组织
 */
public class ShowListVO extends NavigateVO {
    private static final long serialVersionUID = 1L;
    private boolean multiSelect;
    /**
     * Stored separately from selectedOrg, and nothing here keeps the two in step, so callers set
     * both.
     */
    private int selectedCount;
    private List<OrgModel> selectedOrg;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public List<OrgModel> getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(List<OrgModel> selectedOrg) {
        this.selectedOrg = selectedOrg;
    }
}
