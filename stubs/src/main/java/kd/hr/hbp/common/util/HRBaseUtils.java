// Stand-in for the platform's HR helper of this name: the date that stands for an open end.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.host.Values;

public final class HRBaseUtils {
    private HRBaseUtils() {
    }

    public static Date getMaxEndDate() {
        return Values.toDate("2999-12-31");
    }
}
