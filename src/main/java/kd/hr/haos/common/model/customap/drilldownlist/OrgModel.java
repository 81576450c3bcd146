/*
 * Serializable model for one organization in the drill-down list, used for list entries,
 * navigation-bar entries and selected-organization entries in the view objects.
 */
package kd.hr.haos.common.model.customap.drilldownlist;

import java.io.Serializable;

/**
 * 下钻列表中的一个行政组织：id、名称、编码、所属公司名称、是否有下级
 */
public class OrgModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive, so an organization built with the no-argument constructor has id 0 until it is
     * set.
     */
    private long id;
    private String name;
    private String number;
    private String longName;
    private boolean hasSub;

    public OrgModel() {
    }

    /**
     * Sets only name and id; number and longName stay null and hasSub stays false.
     */
    public OrgModel(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public boolean isHasSub() {
        return hasSub;
    }

    public void setHasSub(boolean hasSub) {
        this.hasSub = hasSub;
    }
}
