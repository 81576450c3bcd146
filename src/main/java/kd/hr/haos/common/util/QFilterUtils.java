/*
 * Builds readable text from a list of filters for logging.
 */
package kd.hr.haos.common.util;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件工具
 */
public final class QFilterUtils {
    private QFilterUtils() {
    }

    /**
     * 过滤条件的可读文本（用于日志），各条件以 " and " 连接，空条件跳过
     */
    public static String getQFilterStr(List<QFilter> qFilters) {
        if (qFilters == null) {
            return "";
        }
        // Wraps each non-null filter's toString in parentheses; an empty or all-null list gives an
        // empty string.
        return qFilters.stream().filter(Objects::nonNull).map(f -> "(" + f + ")").collect(Collectors.joining(" and "));
    }
}
