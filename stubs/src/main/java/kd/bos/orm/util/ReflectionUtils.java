// Stand-in for the platform class of this name: opens a field for reflective access.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
