/*
 * Navigation event parameter. The organization id arrives as a string, and init is a primitive
 * that reads false unless set.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

/**
 * 导航事件参数：点击的组织，是否回到起点
 */
public class NavigateBO {
    private String orgId;
    private boolean init;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
