/*
 * Each method returns a new QFilter for the history or timeline model. Single-point filters
 * compare the start against the full time and the end against the day truncated to midnight. A
 * version ending on that day therefore still matches at any hour of it.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 常用过滤条件。历史模型（行政组织等）：当前版本 iscurrentversion='1'，历史版本 iscurrentversion='0'，
 * 版本有效期 bsed~bsled，数据状态 datastatus（0 待生效、1 生效中、2 已失效、-1 已废弃）；
 * 时间轴模型（行政组织架构等）：有效期 startdate~enddate。
 */
public final class QFilterHelper {
    /** 数据状态-待生效 */
    private static final String TO_BE_EFFECT = "0";
    /** 数据状态-生效中 */
    private static final String EFFECTING = "1";
    /** 数据状态-已失效 */
    private static final String EXPIRED = "2";

    private QFilterHelper() {
    }

    /** 未删除的数据 */
    public static QFilter createNoDeleteFilter() {
        return new QFilter("isdeleted", "=", "0");
    }

    /** 永假条件 1 != 1 */
    public static QFilter create1NotEquals1Filter() {
        // Never true, so a query that includes it returns no rows.
        return QFilter.of("1 != 1");
    }

    /** 当前版本数据 */
    public static QFilter createIsCurrentDataFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** 有效的当前版本数据：当前版本且生效中 */
    public static QFilter createValidHisCurrentDataFilter() {
        return createIsCurrentDataFilter().and(new QFilter("datastatus", "=", EFFECTING));
    }

    /** 当前生效的数据：生效中且有效期覆盖当前 */
    public static QFilter createCurrentEffectDataFilter() {
        Date now = HRDateTimeUtils.getNowDate();
        // The start is compared with the current time and the end with today at midnight, so a
        // version ending today still counts as current all day.
        return new QFilter("datastatus", "=", EFFECTING).and(new QFilter("bsed", "<=", now))
                .and(new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(now)));
    }

    /** 某一时点有效的历史版本（生效中或已失效） */
    public static QFilter createValidHisVersionFilterByOnePoint(Date date) {
        return hisVersionFilterByOnePoint(date, EFFECTING, EXPIRED);
    }

    /** 某一时点有效的历史版本，含待生效的未来版本 */
    public static QFilter createIncludeFutrueHisVersionFilterByOnePoint(Date date) {
        return hisVersionFilterByOnePoint(date, TO_BE_EFFECT, EFFECTING, EXPIRED);
    }

    private static QFilter hisVersionFilterByOnePoint(Date date, String... dataStatus) {
        // Limits rows to history versions (iscurrentversion "0") in the given statuses whose range
        // covers the date.
        return new QFilter("iscurrentversion", "=", "0").and(new QFilter("datastatus", "in", Arrays.asList(dataStatus)))
                .and(new QFilter("bsed", "<=", date)).and(new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date)));
    }

    /** 时间轴模型当前有效的数据 */
    public static QFilter createTimeLineCurrentDataFilter() {
        // The current moment is used as the single time point.
        return createTimeLineDataFilterByOnePoint(HRDateTimeUtils.getNowDate());
    }

    /** 时间轴模型某一时点有效的数据 */
    public static QFilter createTimeLineDataFilterByOnePoint(Date date) {
        return new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(date)));
    }

    /** 条件列表转为数组，跳过空条件 */
    public static QFilter[] convert2Array(List<QFilter> qFilters) {
        // A null list gives an empty array, and null entries are skipped.
        return qFilters == null ? new QFilter[0] : qFilters.stream().filter(Objects::nonNull).toArray(QFilter[]::new);
    }
}
