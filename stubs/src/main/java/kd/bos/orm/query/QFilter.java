// Stand-in for the platform class of this name: one condition (property, operator, value) with
// conditions joined to it by and/or. The store evaluates it in memory (kd.bos.host.Filters).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** An expression given to QFilter.of, evaluated as a whole when property is null. */
    private String expression;
    /** For a join: the filter on the joined entity's rows; value holds "entity.property". */
    private QFilter joinFilter;
    /** Copy-on-write, so a nest may remove itself while the nests are walked. */
    private final List<QFilterNest> nests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter() {
    }

    /** A filter from an expression such as "1 = 1", or "number = ?" with its parameters. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        String e = expression;
        for (Object p : params) {
            e = e.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(
                    p instanceof String ? "'" + p + "'" : String.valueOf(p)));
        }
        f.expression = e.trim();
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    /**
     * Rows whose property equals the joined property ("entity.property") of some stored row of that
     * entity passing the filter; the filter's paths may start with the entity's name.
     */
    public static QFilter join(String property, String joinProperty, QFilter filter) {
        QFilter f = new QFilter(property, "join", joinProperty);
        f.joinFilter = filter;
        return f;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other, nests));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other, nests));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The property compared; for a filter made by QFilter.of, its expression text. */
    public String getProperty() {
        return property != null ? property : expression;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean withChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("e", expression);
        json.put("j", joinFilter == null ? null : joinFilter.toJson());
        Object v = value;
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            v = list;
        }
        json.put("v", v instanceof java.util.Date ? kd.bos.host.Values.formatDate((java.util.Date) v) : v);
        List<JSONObject> ns = new ArrayList<>();
        for (QFilterNest n : nests) {
            JSONObject nj = n.filter.toJson();
            nj.put("op", n.op);
            ns.add(nj);
        }
        json.put("n", ns);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter();
        f.property = json.getString("p");
        f.cp = json.getString("cp");
        f.expression = json.getString("e");
        f.joinFilter = json.getJSONObject("j") == null ? null : fromJson(json.getJSONObject("j"));
        f.value = json.get("v");
        if (json.getJSONArray("n") != null) {
            for (Object o : json.getJSONArray("n")) {
                JSONObject nj = (JSONObject) o;
                f.nests.add(new QFilterNest(nj.getString("op"), fromJson(nj), f.nests));
            }
        }
        return f;
    }

    /** The filter as query text, which Filters.matches reads back: "name like '%a%' and (id in (1,2))". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
        } else if (joinFilter != null) {
            sb.append(property).append(" in (select ").append(value).append(" where ").append(joinFilter).append(')');
        } else {
            sb.append(property).append(' ').append(cp);
            if ("ftlike".equals(cp) && !String.valueOf(value).contains("%")) {
                sb.append(" '%").append(String.valueOf(value).replace("'", "''")).append("%'");
            } else if (!cp.startsWith("is ")) {
                sb.append(' ').append(literal(value, cp.endsWith("in")));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    private static String literal(Object v, boolean list) {
        if (list || v instanceof Collection || (v != null && v.getClass().isArray())) {
            List<String> parts = new ArrayList<>();
            for (Object o : kd.bos.host.Filters.asCollection(v)) {
                parts.add(literal(o, false));
            }
            return "(" + String.join(",", parts) + ")";
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        Object text = v instanceof java.util.Date ? kd.bos.host.Values.formatDate((java.util.Date) v) : v;
        return "'" + String.valueOf(text).replace("'", "''") + "'";
    }

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;
        private final transient List<QFilterNest> owner;

        QFilterNest(String op, QFilter filter, List<QFilterNest> owner) {
            this.op = op;
            this.filter = filter;
            this.owner = owner;
        }

        /** Takes this nest out of the filter it belongs to. */
        public void remove() {
            owner.remove(this);
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }
    }
}
