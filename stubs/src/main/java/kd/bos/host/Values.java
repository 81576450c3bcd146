// Part of the stand-in host: conversions between raw values (files, filters, callers) and field kinds.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public final class Values {
    private Values() {
    }

    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == Long.class) {
            return toLong(value);
        } else if (type == Integer.class) {
            return (int) toLong(value);
        } else if (type == BigDecimal.class) {
            String s = text(value);
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } else if (type == Boolean.class) {
            return toBoolean(value);
        } else if (type == Date.class) {
            return toDate(value);
        } else if (type == String.class) {
            return text(value);
        } else if (type == OrmLocaleValue.class) {
            return new OrmLocaleValue(text(value));
        }
        return value;
    }

    /** A referenced row given as an object, an id or a Ref; 0, "" and null mean no row. */
    public static Object toRef(String entity, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Ref) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty() || "0".equals(s)) {
                return null;
            }
            return new Ref(entity, s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s);
        }
        return new Ref(entity, value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Ref) {
            return toLong(((Ref) value).id);
        }
        String s = text(value).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return s.contains(".") ? new BigDecimal(s).longValue() : Long.parseLong(s);
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = text(value).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = text(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = f.format(date);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** Comparable form of a value, for filters and sorting: ids for rows, text for locale values. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    public static boolean isEmpty(Object value) {
        Object v = plain(value);
        return v == null || "".equals(v) || (v instanceof Collection && ((Collection<?>) v).isEmpty());
    }
}
