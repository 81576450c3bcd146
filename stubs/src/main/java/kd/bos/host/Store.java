// Part of the stand-in host: the in-memory store, one table per entity, loaded from a JSON data file.
// Rows are kept raw (references as ids, entries as lists of rows); reads build data entities whose
// references resolve against the referenced tables when first used.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Store current = new Store();

    private final Map<String, LinkedHashMap<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
    private long nextId = 10_000_000L;

    public static Store current() {
        return current;
    }

    /** Starts an empty store. */
    public static Store reset() {
        current = new Store();
        return current;
    }

    public synchronized long newId() {
        return ++nextId;
    }

    /** A copy of every table, to put back with restore when an operation fails as a whole. */
    public synchronized Object snapshot() {
        return new Object[]{copy(tables), nextId};
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, LinkedHashMap<Object, Map<String, Object>>>) ((Object[]) snapshot)[0]);
        nextId = (Long) ((Object[]) snapshot)[1];
        Journal.add("store rolled back");
    }

    /** A deep copy of raw values: maps and lists are copied, other values are replaced, never changed, by writes. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> m.put(k, copy(v)));
            return (T) m;
        }
        if (value instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) value).forEach(v -> l.add(copy(v)));
            return (T) l;
        }
        return value;
    }

    /** The table of an entity; an id whose metadata only names another entity shares that one's table. */
    private LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        String name = Meta.exists(entity) ? Meta.entityType(entity).getName() : entity;
        return tables.computeIfAbsent(Meta.tableOf(name), k -> new LinkedHashMap<>());
    }

    /** Loads rows per entity: {"entity": [{"id": 1, "name": "..", "parentorg": 2}, ...]}. */
    public void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            DynamicObjectType type = Meta.entityType(entity);
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = fromJson(type, rows.getJSONObject(i));
                write(entity, obj, false);
            }
        }
    }

    private DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("no field " + key + " in " + type.getName());
            }
            Object v = json.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    rows.add(fromJson(((EntryProp) p).getDynamicCollectionItemPropertyType(), (JSONObject) r));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", Values.toRef(((MulBasedataProp) p).getBaseEntityId(), id));
                }
            } else {
                obj.set(p, v);
            }
        }
        return obj;
    }

    /** Gives ids to the object and its entry rows where they have none. */
    private void assignIds(DynamicObject obj) {
        if (obj.getDataEntityType().getPrimaryKey() != null && Values.toLong(obj.getPkValue()) == 0L
                && !(obj.getPkValue() instanceof String && !((String) obj.getPkValue()).isEmpty())) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    private Map<String, Object> raw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getRaw(p.getName());
            if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    rows.add(raw(row));
                }
                v = rows;
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    ids.add(Values.plain(row.getRaw("fbasedataid")));
                }
                v = ids;
            } else if (p instanceof BasedataProp || v instanceof kd.bos.dataentity.entity.LocaleString) {
                v = Values.plain(v);
            }
            raw.put(p.getName(), v);
        }
        return raw;
    }

    private DynamicObject build(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = raw.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                if (v != null) {
                    for (Object r : (List<?>) v) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rawRow = (Map<String, Object>) r;
                        rows.add(build(((EntryProp) p).getDynamicCollectionItemPropertyType(), rawRow));
                    }
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                if (v != null) {
                    for (Object id : (List<?>) v) {
                        rows.addNew().set("fbasedataid", Values.toRef(((MulBasedataProp) p).getBaseEntityId(), id));
                    }
                }
            } else if (v != null || raw.containsKey(p.getName())) {
                obj.set(p, v);
            }
        }
        obj.getDataEntityState().setDirty(false);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private synchronized void write(String entity, DynamicObject obj, boolean log) {
        assignIds(obj);
        Map<String, Object> raw = raw(obj);
        Map<String, Object> old = table(entity).put(obj.getPkValue(), raw);
        if (log) {
            Map<String, Object> shown = new LinkedHashMap<>();
            raw.forEach((k, v) -> {
                boolean blank = v == null || "".equals(v) || (v instanceof Collection && ((Collection<?>) v).isEmpty());
                if ((old == null && !blank) || (old != null && !java.util.Objects.equals(old.get(k), v))) {
                    shown.put(k, v instanceof java.util.Date ? Values.formatDate((java.util.Date) v) : v);
                }
            });
            Journal.add((old == null ? "store insert " : "store update ") + entity + " id=" + obj.getPkValue() + " " + shown);
        }
        obj.getDataEntityState().setDirty(false);
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Writes the objects to the table of their type, giving ids where missing; returns their ids. */
    public List<Object> save(DynamicObject... objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            write(obj.getDataEntityType().getName(), obj, true);
            ids.add(obj.getPkValue());
        }
        return ids;
    }

    public synchronized int delete(String entity, Collection<?> ids) {
        int n = 0;
        for (Object id : ids) {
            Object key = keyOf(entity, id);
            if (key != null && table(entity).remove(key) != null) {
                Journal.add("store delete " + entity + " id=" + key);
                n++;
            }
        }
        return n;
    }

    private Object keyOf(String entity, Object id) {
        Map<Object, Map<String, Object>> rows = table(entity);
        if (id != null && rows.containsKey(id)) {
            return id;
        }
        for (Object k : rows.keySet()) {
            if (Filters.same(k, id)) {
                return k;
            }
        }
        return null;
    }

    /** The stored row with this id, as a data entity, or null. */
    public synchronized DynamicObject find(String entity, Object id) {
        Object key = keyOf(entity, id);
        return key == null ? null : build(Meta.entityType(entity), table(entity).get(key));
    }

    public DynamicObject resolve(Ref ref) {
        return find(ref.entity, ref.id);
    }

    public synchronized List<DynamicObject> all(String entity) {
        DynamicObjectType type = Meta.entityType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(table(entity).values())) {
            rows.add(build(type, raw));
        }
        return rows;
    }

    /** Full data entities that pass the filters, sorted, at most top of them (top <= 0: all). */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : all(entity)) {
            if (Filters.test(row, filters)) {
                rows.add(row);
            }
        }
        Filters.sort(rows, orderBy);
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /**
     * Flat rows holding the selected fields under their aliases. Where a selected or filtered path
     * runs through an entry, there is one row per entry row, as a join would give.
     */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType entityType = Meta.entityType(entity);
        List<String[]> fields = Filters.selectFields(select);
        if (fields.isEmpty()) {
            fields.add(new String[]{"id", "id"});
        }
        String entry = entryUsed(entityType, fields, filters, orderBy);
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject row : all(entity)) {
            if (entry == null) {
                sources.add(row);
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    DynamicObject one = shallowCopy(row);
                    DynamicObjectCollection single = one.getDynamicObjectCollection(entry);
                    single.clear();
                    single.add(entryRow);
                    sources.add(one);
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject row : sources) {
            if (Filters.test(row, filters)) {
                passed.add(row);
            }
        }
        Filters.sort(passed, orderBy);
        DynamicObjectType flatType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            if (flatType.getProperty(f[1]) == null) {
                flatType.addProperty(new DynamicProperty(f[1], Object.class, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flatType, null);
        for (DynamicObject row : passed) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(flatType);
            for (String[] f : fields) {
                Object v = Filters.first(row, Meta.servedPath(entity, f[0]));
                flat.set(f[1], v instanceof DynamicObject || v instanceof Ref
                        || v instanceof kd.bos.dataentity.entity.LocaleString ? Values.plain(v) : v);
            }
            flat.getDataEntityState().setDirty(false);
            result.add(flat);
        }
        return result;
    }

    private static String entryUsed(DynamicObjectType type, List<String[]> fields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                collectPaths(f, paths);
            }
        }
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && type.getProperty(path.substring(0, dot)) instanceof EntryProp) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    private static void collectPaths(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        if (f.getExpression() == null && f.getProperty() != null) {
            paths.add(f.getProperty());
        }
        for (QFilter.QFilterNest n : f.getNests(true)) {
            collectPaths(n.getFilter(), paths);
        }
    }

    private DynamicObject shallowCopy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                copy.getDynamicObjectCollection(p.getName());
            } else {
                copy.set(p, row.getRaw(p.getName()) == null ? null : row.get(p));
            }
        }
        return copy;
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !load(entity, filters, null, 1).isEmpty();
    }
}
