/*
 * Builds the immutable period, a year or a month, that contains today.
 */
package kd.hr.haos.business.domain.staff.models;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制期间：某编制周期下包含某日的那一期（年度为当年，月度为当月）
 */
public final class StaffCycle {
    private final Date startDate;
    private final Date endDate;

    private StaffCycle(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** 包含今天的编制期间 */
    public static StaffCycle createWithToday(StaffCycleEnum cycleEnum) {
        // Today comes from HRDateTimeUtils and is converted to a local date in the system default
        // zone.
        LocalDate today = HRDateTimeUtils.getNowDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate start = cycleEnum == StaffCycleEnum.YEAR ? today.withDayOfYear(1) : today.withDayOfMonth(1);
        // The end is the day before the next period starts, so it lands on the last day of the
        // year or month; for February in a leap year that is day 29. Any value other than YEAR,
        // including null, gives the monthly period.
        LocalDate end = cycleEnum == StaffCycleEnum.YEAR ? start.plusYears(1).minusDays(1) : start.plusMonths(1).minusDays(1);
        return new StaffCycle(HRDateTimeUtils.localDate2Date(start), HRDateTimeUtils.localDate2Date(end));
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
