/*
 * Logs at info level the milliseconds between consecutive check calls. The first check measures
 * from creation, so create the logger just before the first timed step.
 */
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 耗时日志：记录相邻两个检查点之间的耗时
 */
public final class TimeLogger {
    private static final Log LOG = LogFactory.getLog(TimeLogger.class);

    private long last = System.currentTimeMillis();

    private TimeLogger() {
    }

    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void check(String step) {
        long now = System.currentTimeMillis();
        LOG.info("{} took {} ms", step, now - last);
        last = now;
    }
}
