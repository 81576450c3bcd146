/*
 * Mutable holder for one stint of an organization's main person, filled through setters and
 * ordered by the shared comparator. Every field starts null except primary, which starts false.
 */
package kd.hr.haos.common.model;

import java.util.Comparator;
import java.util.Date;

/**
 * 历史主要人员：组织负责人的一段任职（姓名、工号、任职类型、岗位、职位、用工关系状态与类型、是否主任职、任职起止日期）
 */
public class MainPersonModel {
    /** 先按任职开始日期从近到远，再按工号 */
    private static final Comparator<MainPersonModel> COMPARATOR = Comparator
            .comparing(MainPersonModel::getStartDate, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(MainPersonModel::getPersonNumber, Comparator.nullsLast(Comparator.naturalOrder()));

    private String personName;
    private String personNumber;
    private String posType;
    private String posName;
    private String stdPosName;
    private String laborRelStatus;
    private String laborRelType;
    /**
     * Primitive, so an unset value reads as false rather than null.
     */
    private boolean primary;
    /**
     * Primary sort key; may be null, which the comparator places after all dated entries.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Returns the one shared comparator. It puts start dates in descending order with null starts
     * last, then person numbers in ascending order with null numbers last. Example: a later start
     * sorts before an earlier one, and two equal starts with numbers A02 and A01 give A01 first.
     */
    public static Comparator<MainPersonModel> getComparator() {
        return COMPARATOR;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getPosType() {
        return posType;
    }

    public void setPosType(String posType) {
        this.posType = posType;
    }

    public String getPosName() {
        return posName;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

    public String getStdPosName() {
        return stdPosName;
    }

    public void setStdPosName(String stdPosName) {
        this.stdPosName = stdPosName;
    }

    public String getLaborRelStatus() {
        return laborRelStatus;
    }

    public void setLaborRelStatus(String laborRelStatus) {
        this.laborRelStatus = laborRelStatus;
    }

    public String getLaborRelType() {
        return laborRelType;
    }

    public void setLaborRelType(String laborRelType) {
        this.laborRelType = laborRelType;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
