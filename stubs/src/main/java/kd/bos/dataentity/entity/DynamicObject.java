// Stand-in for the platform class of this name: a data entity whose values are read by name or by
// dotted path (adminorg.name); references read from the store when first used.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Ref;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object def = p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
            if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            values.put(type.getPrimaryKey().getName(), pk);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object v = values.get(name);
        if (v instanceof Ref) {
            v = Store.current().resolve((Ref) v);
            values.put(name, v);
        } else if (v == null && property instanceof EntryProp) {
            v = new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
            values.put(name, v);
        } else if (v == null && property instanceof MulBasedataProp) {
            v = new MulBasedataDynamicObjectCollection(
                    ((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), this);
            values.put(name, v);
        }
        return v;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                Object v = values.get(ref.getName());
                return v instanceof Ref ? ((Ref) v).getId() : (v == null ? 0L : ((DynamicObject) v).getPkValue());
            }
        }
        int dot = name.indexOf('.');
        while (dot > 0) {
            IDataEntityProperty head = type.getProperty(name.substring(0, dot));
            if (head != null) {
                Object v = get(head);
                return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
            }
            dot = name.indexOf('.', dot + 1);
        }
        throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        Object converted = property instanceof DynamicProperty ? ((DynamicProperty) property).convert(value) : value;
        if (property instanceof EntryProp && converted != null && !(converted instanceof DynamicObjectCollection)) {
            throw new IllegalArgumentException("entry " + property.getName() + " takes a collection");
        }
        values.put(property.getName(), converted);
        state.changed(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
        }
        set(p, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The value as stored, without reading a reference from the store. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
