/*
 * Computes the deepest structure long number shared by a group of organizations.
 */
package kd.hr.haos.common.util.tree;

import java.util.Arrays;
import java.util.List;

/**
 * 组织树辅助：结构长编码（各级结构编码以 "!" 连接）的计算
 */
public final class TreeAssistUtils {
    private static final String SEP = "!";

    private TreeAssistUtils() {
    }

    /**
     * 结构长编码按级的公共前缀，即所有组织共同的最下级上级（或自身）的长编码；没有公共部分时为空串
     */
    public static String getCommonPrefixStructLongNumber(List<String> longNumbers) {
        if (longNumbers == null || longNumbers.isEmpty()) {
            return "";
        }
        String[] common = longNumbers.get(0).split(SEP);
        int size = common.length;
        for (String longNumber : longNumbers) {
            String[] segments = longNumber.split(SEP);
            int same = 0;
            // Compares segment by segment, never past the current common length, so size only
            // shrinks. For example, a!b!c and a!b!d leave size 2, giving a!b, while a!b and x give
            // the empty string.
            while (same < Math.min(size, segments.length) && common[same].equals(segments[same])) {
                same++;
            }
            size = same;
        }
        return String.join(SEP, Arrays.copyOf(common, size));
    }
}
