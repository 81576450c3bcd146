/*
 * Supplies the latest expiry date used by history-model records.
 */
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.util.Date;
import java.util.TimeZone;

import kd.hr.hbp.common.util.HRBaseUtils;

/**
 * 历史模型适配工具
 */
public final class AdaptHisUtil {
    private AdaptHisUtil() {
    }

    /**
     * 历史模型的最大失效日期 2999-12-31
     *
     * @param timeZone 时区；为空时取平台的最大失效日期
     */
    public static Date getDate2999(TimeZone timeZone) {
        if (timeZone == null) {
            return HRBaseUtils.getMaxEndDate();
        }
        // Midnight of that day in the given zone, so different zones give different instants. For
        // example, a UTC+8 zone gives an instant eight hours before UTC midnight.
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(timeZone.toZoneId()).toInstant());
    }
}
