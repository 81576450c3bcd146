// Stand-in for the platform's HR string helper of this name, handed on to commons-lang.
package kd.hr.hbp.common.util;

import org.apache.commons.lang.StringUtils;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return StringUtils.endsWithIgnoreCase(s, suffix);
    }
}
