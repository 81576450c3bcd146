// Part of the stand-in host: reads entity and form metadata from the plain files meta/<id>.json on
// the class path. An entity file lists its fields (type, then an optional display name after "|"),
// its entries and its kind (and the plug-ins of its list shown by a generic list form), and may
// extend another entity whose table keeps its rows ("table") and have queries select some fields
// from the row a reference names ("through"); a form file names the entity it edits, its
// plug-ins, the types of the controls the plug-ins look up, the kinds of its operations and the
// operation plug-ins of each operation key ("opplugins").
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, JSONObject> FILES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata file of this id, or null when there is none. */
    public static synchronized JSONObject file(String id) {
        if (id == null) {
            return null;
        }
        if (!FILES.containsKey(id)) {
            JSONObject json = null;
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("meta/" + id + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata of " + id, e);
            }
            FILES.put(id, json);
        }
        return FILES.get(id);
    }

    public static boolean exists(String id) {
        return file(id) != null;
    }

    /** The entity a form edits: its "entity" entry, or itself when it lists fields. */
    public static String entityOf(String formId) {
        JSONObject f = file(formId);
        if (f == null) {
            return formId;
        }
        return f.containsKey("entity") ? f.getString("entity") : formId;
    }

    public static String kind(String id) {
        JSONObject f = file(id);
        return f == null ? "dynamic" : f.getString("kind") == null ? "dynamic" : f.getString("kind");
    }

    /** The app of a form: its "app", or that of the entity it edits. */
    public static String app(String formId) {
        JSONObject f = file(formId);
        JSONObject e = f != null && f.getString("app") != null ? f : file(entityOf(formId));
        return e == null ? null : e.getString("app");
    }

    public static String caption(String id) {
        JSONObject f = file(id);
        return f == null || f.getString("name") == null ? id : f.getString("name");
    }

    public static List<String> plugins(String formId) {
        return strings(formId, "plugins");
    }

    private static List<String> strings(String id, String key) {
        JSONObject f = file(id);
        List<String> result = new ArrayList<>();
        if (f != null && f.getJSONArray(key) != null) {
            result.addAll(f.getJSONArray(key).toJavaList(String.class));
        }
        return result;
    }

    public static Map<String, String> controls(String formId) {
        JSONObject f = file(formId);
        Map<String, String> result = new LinkedHashMap<>();
        if (f != null && f.getJSONObject("controls") != null) {
            f.getJSONObject("controls").forEach((k, v) -> result.put(k, String.valueOf(v)));
        }
        return result;
    }

    /**
     * The kind of an operation (save, delete, close, donothing ...): as listed ("kind" or
     * "kind|permission item"), or its own key.
     */
    public static String operationType(String formId, String key) {
        String spec = operationSpec(formId, key);
        if (spec != null) {
            return spec.split("\\|", 2)[0].trim();
        }
        return key.startsWith("donothing") ? "donothing" : key;
    }

    /** The permission item an operation listed as "kind|permission item" requires, or null. */
    public static String operationPermItem(String formId, String key) {
        String spec = operationSpec(formId, key);
        String[] parts = spec == null ? new String[0] : spec.split("\\|", 2);
        return parts.length > 1 ? parts[1].trim() : null;
    }

    /** An operation as the form lists it, else as the entity it edits lists it. */
    private static String operationSpec(String formId, String key) {
        for (String id : new String[]{formId, entityOf(formId)}) {
            JSONObject f = file(id);
            JSONObject ops = f == null ? null : f.getJSONObject("operations");
            if (ops != null && ops.getString(key) != null) {
                return ops.getString(key);
            }
        }
        return null;
    }

    /** The operation plug-in classes of an operation key: as the form lists them under "opplugins", else its entity. */
    public static List<String> opPlugins(String formId, String key) {
        for (String id : new String[]{formId, entityOf(formId)}) {
            JSONObject f = file(id);
            JSONObject ops = f == null ? null : f.getJSONObject("opplugins");
            if (ops != null && ops.getJSONArray(key) != null) {
                return ops.getJSONArray(key).toJavaList(String.class);
            }
        }
        return new ArrayList<>();
    }

    /**
     * The fields listed under this key, "unique" (no two stored rows may share a value of one) or
     * "required" (a saved row fills each), by the form, else the entity it edits: those of the
     * entity whose table holds its rows ("table", followed on), then its own, as fields are.
     */
    public static List<String> listedFields(String formId, String key) {
        JSONObject form = file(formId);
        return form != null && form.getJSONArray(key) != null ? form.getJSONArray(key).toJavaList(String.class)
                : tableListed(entityOf(formId), key);
    }

    private static List<String> tableListed(String entityId, String key) {
        JSONObject f = file(entityId);
        List<String> fields = f == null || f.getString("table") == null ? new ArrayList<>() : tableListed(f.getString("table"), key);
        if (f != null && f.getJSONArray(key) != null) {
            f.getJSONArray(key).toJavaList(String.class).stream().filter(field -> !fields.contains(field)).forEach(fields::add);
        }
        return fields;
    }

    /**
     * The path by which a query of an entity selects a field: one listed under "through": {"ref":
     * ["field", ...]} is that field of the row the reference names, any other is its own.
     */
    public static String servedPath(String entityId, String path) {
        JSONObject f = file(entityId);
        JSONObject through = f == null ? null : f.getJSONObject("through");
        if (through != null) {
            String head = path.split("\\.", 2)[0];
            for (String ref : through.keySet()) {
                if (through.getJSONArray(ref).contains(head)) {
                    return ref + "." + path;
                }
            }
        }
        return path;
    }

    public static synchronized MainEntityType entityType(String entityId) {
        MainEntityType type = TYPES.get(entityId);
        if (type == null) {
            JSONObject f = file(entityId);
            if (f == null || (f.getJSONObject("fields") == null && f.containsKey("entity"))) {
                String target = f == null ? null : f.getString("entity");
                if (target == null) {
                    throw new IllegalArgumentException("no metadata for entity " + entityId);
                }
                return entityType(target);
            }
            type = "base".equals(f.getString("kind")) ? new BasedataEntityType(entityId) : new MainEntityType(entityId);
            type.setDisplayName(new LocaleString(caption(entityId)));
            type.setAppId(f.getString("app"));
            TYPES.put(entityId, type);
            fill(type, inherited(f, "fields"), inherited(f, "entries"), false);
            JSONObject defaults = inherited(f, "defaults");
            if (defaults != null) {
                for (Map.Entry<String, Object> d : defaults.entrySet()) {
                    DynamicProperty p = (DynamicProperty) type.getProperty(d.getKey());
                    p.setDefaultValue(p.convert(d.getValue()));
                }
            }
        }
        return type;
    }

    /**
     * The entity whose table holds this entity's rows: the "table" its file names (followed on), or
     * itself. Such an entity has that entity's fields, entries and defaults, then its own.
     */
    public static String tableOf(String entityId) {
        JSONObject f = file(entityId);
        return f == null || f.getString("table") == null ? entityId : tableOf(f.getString("table"));
    }

    private static JSONObject inherited(JSONObject f, String key) {
        JSONObject base = f.getString("table") == null ? null : inherited(file(f.getString("table")), key);
        if (base == null || f.getJSONObject(key) == null) {
            return base == null ? f.getJSONObject(key) : base;
        }
        JSONObject merged = new JSONObject(new LinkedHashMap<>(base));
        merged.putAll(f.getJSONObject(key));
        return merged;
    }

    /** Every row has an id, but the head of a form of kind "dynamic", which is never stored, has none. */
    private static void fill(DynamicObjectType type, JSONObject fields, JSONObject entries, boolean entry) {
        // the primary key is a long, or text where the fields say "id": "text"
        if (entry || !"dynamic".equals(file(type.getName()).getString("kind"))) {
            type.registerSimpleProperty("id", fields != null && "text".equals(fields.getString("id")) ? String.class : Long.class);
        }
        if (entry) {
            type.addProperty(new DynamicProperty("seq", Integer.class, 0));
        }
        if (fields != null) {
            fields.forEach((name, spec) -> {
                if (!"id".equals(name)) {
                    type.addProperty(property(name, String.valueOf(spec)));
                }
            });
        }
        if (entries != null) {
            entries.forEach((name, spec) -> {
                DynamicObjectType itemType = new DynamicObjectType(name);
                JSONObject e = (JSONObject) spec;
                fill(itemType, e.containsKey("fields") ? e.getJSONObject("fields") : e, e.getJSONObject("entries"), true);
                type.addProperty(new EntryProp(name, itemType));
            });
        }
    }

    private static DynamicProperty property(String name, String spec) {
        String[] parts = spec.split("\\|", 2);
        String kind = parts[0].trim();
        DynamicProperty p;
        if (kind.startsWith("ref:")) {
            p = new BasedataProp(name, kind.substring(4));
        } else if (kind.startsWith("mulref:")) {
            p = new MulBasedataProp(name, kind.substring(7));
        } else if (kind.startsWith("combo")) {
            Map<String, String> items = new LinkedHashMap<>();
            if (kind.startsWith("combo:")) {
                for (String item : kind.substring(6).split(",")) {
                    String[] kv = item.split("=", 2);
                    items.put(kv[0], kv.length > 1 ? kv[1] : kv[0]);
                }
            }
            p = new ComboProp(name, items);
        } else if ("date".equals(kind)) {
            p = new DateProp(name);
        } else if ("datetime".equals(kind)) {
            p = new DateTimeProp(name);
        } else {
            p = simple(name, kind);
        }
        if (parts.length > 1) {
            p.setDisplayName(new LocaleString(parts[1]));
        }
        return p;
    }

    private static DynamicProperty simple(String name, String kind) {
        switch (kind) {
            case "long":
                return new DynamicProperty(name, Long.class, 0L);
            case "int":
                return new DynamicProperty(name, Integer.class, 0);
            case "decimal":
                return new DynamicProperty(name, java.math.BigDecimal.class, java.math.BigDecimal.ZERO);
            case "boolean":
                return new DynamicProperty(name, Boolean.class, false);
            case "locale":
                return new DynamicProperty(name, OrmLocaleValue.class, null);
            case "text":
                return new DynamicProperty(name, String.class, "");
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + name);
        }
    }
}
