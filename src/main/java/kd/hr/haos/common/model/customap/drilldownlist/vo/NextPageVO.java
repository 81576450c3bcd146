/*
 * Base view data holding one page of organizations. NavigateVO, SearchVO and ShowListVO extend it,
 * so each of these drill-down responses carries an org list.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 下一页的视图数据：本页的组织
 */
public class NextPageVO extends AbstractCustomApVO {
    private static final long serialVersionUID = 1L;
    private List<OrgModel> org;

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }
}
