// Stand-in for the platform's HR date helper of this name: today from the request context, day
// truncation, formatting and parsing.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;

public final class HRDateTimeUtils {
    private static final String DAY = "yyyy-MM-dd";

    private HRDateTimeUtils() {
    }

    /** The current time of the request. */
    public static Date getNowDate() {
        return RequestContext.get().getNow();
    }

    /** The start of the date's day; null stays null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date localDate2Date(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** Whether the first date's day comes after the second's. */
    public static boolean dayAfter(Date date, Date other) {
        return truncateDate(date).after(truncateDate(other));
    }

    public static String formatDate(Date date) {
        return format(date, DAY);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Reads "yyyy-MM-dd", with an optional " HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : DAY);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim().replace('T', ' '));
    }
}
