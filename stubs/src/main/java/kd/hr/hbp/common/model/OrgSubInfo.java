// Stand-in for the platform class of this name: one permitted org, whether its subordinates come
// with it, and its long number in the structure.
package kd.hr.hbp.common.model;

public class OrgSubInfo {
    private Long orgId;
    private boolean containsSub;
    private String longStructNumber;

    public OrgSubInfo() {
    }

    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    @Override
    public String toString() {
        return orgId + (containsSub ? "+sub" : "") + (longStructNumber == null ? "" : "@" + longStructNumber);
    }
}
