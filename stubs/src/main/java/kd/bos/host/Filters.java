// Part of the stand-in host: evaluates QFilters, select lists and order-by strings over data
// entities in memory. Paths may be dotted (adminorg.parentorg.id), may end in _id, and may pass
// through entries and multi-select fields, where any row that matches is enough.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    public static boolean test(DynamicObject row, QFilter... filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !test(row, f)) {
                return false;
            }
        }
        return true;
    }

    /** and binds tighter than or, as in the SQL the platform would write. */
    public static boolean test(DynamicObject row, QFilter filter) {
        boolean any = false;
        boolean group = testOne(row, filter);
        for (QFilter.QFilterNest n : filter.getNests(true)) {
            if (n.isAnd()) {
                group = group && test(row, n.getFilter());
            } else {
                any = any || group;
                group = test(row, n.getFilter());
            }
        }
        return any || group;
    }

    private static boolean testOne(DynamicObject row, QFilter f) {
        if (f.getExpression() != null) {
            return expression(row, f.getExpression());
        }
        if (f.getJoinFilter() != null) {
            return compare(values(row, f.getProperty()), "in", joined(String.valueOf(f.getValue()), f.getJoinFilter()));
        }
        // a number in place of the property is a constant, as in new QFilter("1", "=", 1)
        List<Object> found = f.getProperty().matches("-?\\d+") ? Collections.singletonList(Long.valueOf(f.getProperty()))
                : values(row, f.getProperty());
        return compare(found, f.getCP(), f.getValue());
    }

    /** The values at "entity.path" of the stored rows of that entity that pass the filter. */
    private static List<Object> joined(String entityPath, QFilter filter) {
        int dot = entityPath.indexOf('.');
        List<Object> out = new ArrayList<>();
        for (DynamicObject other : Store.current().load(entityPath.substring(0, dot), new QFilter[]{filter}, null, -1)) {
            out.addAll(values(other, entityPath.substring(dot + 1)));
        }
        return out;
    }

    private static boolean expression(DynamicObject row, String e) {
        return matches(e, path -> values(row, path));
    }

    /**
     * Evaluates a filter expression as a query would: comparisons (=, !=, <>, >, >=, <, <=, [not] in,
     * [not] like, ftlike, is [not] null) of a path and a literal, joined by and/or (and binds tighter),
     * with parentheses. The lookup gives the values at a path.
     */
    public static boolean matches(String expression, Function<String, List<Object>> lookup) {
        if (expression == null || expression.trim().isEmpty()) {
            return true;
        }
        Parser p = new Parser(expression, lookup);
        boolean result = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("cannot read filter expression: " + expression);
        }
        return result;
    }

    private static final class Parser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*('(?:[^']|'')*'|<>|!=|>=|<=|=|>|<|\\(|\\)|,|[^\\s=!<>(),']+)");
        final List<String> tokens = new ArrayList<>();
        final Function<String, List<Object>> lookup;
        int pos;

        Parser(String text, Function<String, List<Object>> lookup) {
            this.lookup = lookup;
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!text.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot read filter expression: " + text);
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean take(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("filter expression ends early: " + String.join(" ", tokens));
            }
            return tokens.get(pos++);
        }

        boolean or() {
            boolean v = and();
            while (take("or")) {
                v = and() || v;
            }
            return v;
        }

        private boolean and() {
            boolean v = unary();
            while (take("and")) {
                v = unary() && v;
            }
            return v;
        }

        private boolean unary() {
            if (take("not")) {
                return !unary();
            }
            if (take("(")) {
                boolean v = or();
                if (!take(")")) {
                    throw new IllegalArgumentException("unclosed ( in " + String.join(" ", tokens));
                }
                return v;
            }
            String left = next();
            List<Object> found = isLiteral(left) ? Collections.singletonList(literal(left)) : lookup.apply(left);
            if (take("is")) {
                boolean not = take("not");
                next();
                return compare(found, not ? "is not null" : "is null", null);
            }
            String cp = next().toLowerCase();
            if ("not".equals(cp)) {
                cp = "not " + next().toLowerCase();
            }
            Object right;
            if (cp.endsWith("in")) {
                List<Object> list = new ArrayList<>();
                take("(");
                while (!take(")")) {
                    take(",");
                    list.add(literal(next()));
                }
                right = list;
            } else {
                right = literal(next());
            }
            return compare(found, cp, right);
        }

        private static boolean isLiteral(String t) {
            return t.startsWith("'") || t.matches("-?\\d+(\\.\\d+)?") || "null".equalsIgnoreCase(t);
        }

        private static Object literal(String t) {
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            return t.matches("-?\\d+") ? (Object) Long.parseLong(t) : new BigDecimal(t);
        }
    }

    /** Every value found at the path; more than one where the path runs through a collection. */
    public static List<Object> values(Object row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path, out);
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) node) {
                collect(r, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            if (node != null && path.isEmpty()) {
                out.add(node);
            }
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        if (path.isEmpty()) {
            out.add(obj);
            return;
        }
        // a reference compares by the id it holds, as a foreign key column would, found row or not
        String refPath = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        if (obj.getDataEntityType().getProperty(refPath) instanceof kd.bos.entity.property.BasedataProp) {
            Object raw = obj.getRaw(refPath);
            out.add(raw == null ? null : Values.plain(raw));
            return;
        }
        if (obj.getDataEntityType().getProperty(path) != null) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    out.add(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r);
                }
            } else {
                out.add(v);
            }
            return;
        }
        if (path.endsWith("_id") && obj.getDataEntityType().getProperty(path.substring(0, path.length() - 3)) != null) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            String head = path.substring(0, dot);
            IDataEntityProperty p = obj.getDataEntityType().getProperty(head);
            if (p != null) {
                Object v = obj.get(head);
                if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                        && ((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid")
                        && !path.substring(dot + 1).startsWith("fbasedataid")) {
                    for (DynamicObject r : (DynamicObjectCollection) v) {
                        collect(r.get("fbasedataid"), path.substring(dot + 1), out);
                    }
                } else {
                    collect(v, path.substring(dot + 1), out);
                }
                return;
            }
            dot = path.indexOf('.', dot + 1);
        }
        String own = obj.getDataEntityType().getName() + ".";
        if (path.startsWith(own)) {
            collect(obj, path.substring(own.length()), out);
            return;
        }
        throw new IllegalArgumentException("property " + path + " not found in " + obj.getDataEntityType().getName());
    }

    static boolean compare(List<Object> found, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.stream().allMatch(Values::isEmpty);
            case "is not null":
                return found.stream().anyMatch(v -> !Values.isEmpty(v));
            case "not in":
                return found.stream().noneMatch(v -> contains(expected, v));
            case "!=":
            case "<>":
                return found.isEmpty() || found.stream().noneMatch(v -> same(v, expected));
            case "not like":
                return found.stream().noneMatch(v -> like(v, expected));
            default:
                for (Object v : found) {
                    if (one(v, cp, expected)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean one(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(v, expected);
            case "in":
                return contains(expected, v);
            case "like":
                return like(v, expected);
            case "ftlike":
                return Values.text(Values.plain(v)).contains(Values.text(expected).replace("%", ""));
            case ">":
                return order(v, expected) > 0;
            case ">=":
                return order(v, expected) >= 0;
            case "<":
                return order(v, expected) < 0;
            case "<=":
                return order(v, expected) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private static boolean like(Object v, Object pattern) {
        String regex = Pattern.quote(Values.text(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Values.text(Values.plain(v)).matches("(?s)" + regex);
    }

    public static Collection<?> asCollection(Object expected) {
        if (expected == null) {
            return Collections.emptyList();
        }
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            return list;
        }
        return Collections.singletonList(expected);
    }

    private static boolean contains(Object expected, Object v) {
        for (Object e : asCollection(expected)) {
            if (same(v, e)) {
                return true;
            }
        }
        return false;
    }

    public static boolean same(Object a, Object b) {
        Object x = Values.plain(a);
        Object y = Values.plain(b);
        if (x == null || y == null) {
            // an empty reference is stored as 0, as a foreign key column holds it
            Object other = x == null ? y : x;
            return other == null || "".equals(other) || other instanceof Number && ((Number) other).doubleValue() == 0;
        }
        return order(x, y) == 0;
    }

    /** Orders two plain values: numbers as numbers, dates as dates, everything else as text. */
    public static int order(Object a, Object b) {
        Object x = Values.plain(a);
        Object y = Values.plain(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Date || y instanceof Date) {
            Date dx = Values.toDate(x);
            Date dy = Values.toDate(y);
            return dx.compareTo(dy);
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(Values.toBoolean(x), Values.toBoolean(y));
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null && (x instanceof Number || y instanceof Number)) {
            return nx.compareTo(ny);
        }
        return Values.text(x).compareTo(Values.text(y));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = Values.text(v).trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    /** Sorts rows by an order-by string such as "ismain desc, number asc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (r1, r2) -> order(first(r1, path), first(r2, path));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    public static Object first(DynamicObject row, String path) {
        List<Object> v = values(row, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /** Splits a select string into its fields, each as {path, alias}. */
    public static List<String[]> selectFields(String select) {
        List<String[]> out = new ArrayList<>();
        if (select == null) {
            return out;
        }
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("(?i)\\s+(as\\s+)?");
            out.add(new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
        }
        return out;
    }
}
