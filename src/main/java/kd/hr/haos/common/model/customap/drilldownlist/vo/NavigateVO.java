/*
 * View data after navigation. It inherits the current level's organizations from NextPageVO and
 * adds the navigation bar as a separate list; both are serialized through ResponseData.toMap.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 导航后的视图数据：导航条与当前层的组织
 */
public class NavigateVO extends NextPageVO {
    private static final long serialVersionUID = 1L;
    private List<OrgModel> navigationBar;

    public List<OrgModel> getNavigationBar() {
        return navigationBar;
    }

    public void setNavigationBar(List<OrgModel> navigationBar) {
        this.navigationBar = navigationBar;
    }
}
