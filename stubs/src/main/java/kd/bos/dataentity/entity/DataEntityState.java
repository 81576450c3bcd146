// Stand-in for the platform class of this name: what is known of an object's origin and changes.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private final DynamicObject owner;
    private final Set<String> bizChanged = new LinkedHashSet<>();
    private boolean fromDatabase;
    private boolean dirty;

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            bizChanged.clear();
        }
    }

    void changed(String propName) {
        dirty = true;
        bizChanged.add(propName);
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            if (bizChanged.contains(p.getName())) {
                result.add(p);
            }
        }
        return result;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        String name = owner.getDataEntityType().getProperties().get(ordinal).getName();
        if (changed) {
            bizChanged.add(name);
        } else {
            bizChanged.remove(name);
        }
    }
}
