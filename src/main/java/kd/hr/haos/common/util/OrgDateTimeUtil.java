/*
 * Date helpers for organization pages. They cover year bounds, parsing that falls back to now,
 * reading the search date from form parameters, and year-month-day durations.
 * calculatePreciseDuration's year, month and day counts match setYmd's parameters.
 */
package kd.hr.haos.common.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织日期工具
 */
public final class OrgDateTimeUtil {
    private static final String PROJECT = "hrmp-haos-common";

    private OrgDateTimeUtil() {
    }

    /**
     * Converts in the JVM default zone; a null date throws NullPointerException.
     */
    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 当年的第一天（零点） */
    public static Date getFirstDayOfCurYear() {
        return getFirstDateOfYear(HRDateTimeUtils.getNowDate());
    }

    /** 所给日期所在年的第一天（零点） */
    public static Date getFirstDateOfYear(Date date) {
        return HRDateTimeUtils.localDate2Date(toLocalDate(date).withDayOfYear(1));
    }

    /** 所给日期所在年的最后一天（零点） */
    public static Date getLastDateOfYear(Date date) {
        // Example: a date in May 2024 gives 2024-01-01, plus one year is 2025-01-01, and minus one
        // day is 2024-12-31. Leap years therefore need no special case.
        return HRDateTimeUtils.localDate2Date(toLocalDate(date).withDayOfYear(1).plusYears(1).minusDays(1));
    }

    /**
     * 将 yyyy-MM-dd（可带时分秒）形式的字符串转为日期，为空时取现在
     *
     * @param truncate 是否截到零点
     */
    public static Date str2DateIfNullToday(String dateStr, boolean truncate) {
        Date date;
        // Null, empty and whitespace-only strings all fall back to the current time.
        if (dateStr == null || dateStr.trim().isEmpty()) {
            date = HRDateTimeUtils.getNowDate();
        } else {
            try {
                date = HRDateTimeUtils.parseDate(dateStr);
            } catch (ParseException e) {
                // Wraps the parse failure in a business exception whose localized message includes
                // the rejected text.
                throw new KDBizException(ResManager.loadKDString("日期格式不正确：%s", "OrgDateTimeUtil_0", PROJECT, dateStr));
            }
        }
        return truncate ? HRDateTimeUtils.truncateDate(date) : date;
    }

    /** 查询日期：自定义参数 searchdate，为空时取今天（零点） */
    public static Date getSearchDate(FormShowParameter showParameter) {
        Object searchDate = showParameter.getCustomParam("searchdate");
        // Non-string parameter values go through String.valueOf before parsing, and the result is
        // always truncated.
        return str2DateIfNullToday(searchDate == null ? null : String.valueOf(searchDate), true);
    }

    /**
     * 两日期之间的精确时长（按自然年、月、日），键为 years、months、days；结束早于开始时均为 0
     */
    public static Map<String, Integer> calculatePreciseDuration(Date startDate, Date endDate) {
        LocalDate start = toLocalDate(startDate);
        LocalDate end = toLocalDate(endDate);
        // Example: from 2020-01-15 to 2023-03-20 gives 3 years, 2 months and 5 days. Reversed
        // dates give Period.ZERO, so no count is ever negative.
        Period period = end.isBefore(start) ? Period.ZERO : Period.between(start, end);
        Map<String, Integer> duration = new HashMap<>(4);
        duration.put("years", period.getYears());
        duration.put("months", period.getMonths());
        duration.put("days", period.getDays());
        return duration;
    }

    /** 时长文本，如 "3年2个月5天"；为 0 的部分省略，全为 0 时为 "0天" */
    public static String setYmd(int years, int months, int days) {
        StringBuilder text = new StringBuilder();
        if (years > 0) {
            text.append(years).append(ResManager.loadKDString("年", "OrgDateTimeUtil_1", PROJECT));
        }
        if (months > 0) {
            text.append(months).append(ResManager.loadKDString("个月", "OrgDateTimeUtil_2", PROJECT));
        }
        // Once text is non-empty, a zero day count is skipped, so (1,0,0) yields only 1年 and
        // (0,2,0) only 2个月.
        if (days > 0 || text.length() == 0) {
            text.append(days).append(ResManager.loadKDString("天", "OrgDateTimeUtil_3", PROJECT));
        }
        return text.toString();
    }
}
