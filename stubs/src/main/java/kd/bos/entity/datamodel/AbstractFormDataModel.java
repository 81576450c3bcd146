// Stand-in for the platform class of this name: a form's data entity; setting a value fires
// propertyChanged on the form's plug-ins unless the model is in init, and marks the data changed
// (as does a new entry row, unless made in init).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Filters;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean dataLoaded;
    private int initLevel;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** Hands a changed value to whoever listens (the form's plug-ins). */
    protected abstract void fireChanged(PropertyChangedArgs args);

    /** The model's data, loaded or created new: from now on the data counts as loaded. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataLoaded = true;
        this.dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry and returns the same object either way, whereas the platform,
     * given true, returns the entity with all entry rows loaded, including the rows of paged
     * entries.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry that holds the field, or null for a field of the head. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("field " + key + " not found in " + type.getName());
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : itemType(entry).getProperty(key);
    }

    private DynamicObjectType itemType(String entry) {
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType();
    }

    private DynamicObject holder(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /**
     * For an entry field this stub always reads row 0, unlike the platform, which reads the
     * entry's current (focused) row.
     */
    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        return holder == null ? null : holder.get(key);
    }

    /**
     * For an entry field this stub always writes row 0, unlike the platform, which writes the
     * entry's current (focused) row.
     */
    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        if (holder == null) {
            return;
        }
        IDataEntityProperty prop = holder.getDataEntityType().getProperty(key);
        Object old = holder.get(prop);
        holder.set(prop, value);
        Object now = holder.get(prop);
        if (Filters.same(old, now) && (old == null) == (now == null)) {
            return;
        }
        dataChanged = true;
        if (initLevel == 0) {
            fireChanged(new PropertyChangedArgs(this, prop,
                    new ChangeData[]{new ChangeData(holder == dataEntity ? 0 : rowIndex, holder, old, now)}));
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            dataEntity.getDataEntityState().setDirty(false);
        }
    }

    @Override
    public String getChangeDesc() {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : dataEntity.getDataEntityState().getBizChangedProperties()) {
            names.add(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
        }
        return String.join(", ", names);
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /**
     * No row-added event reaches the form's plug-ins in this stub, unlike the platform, which
     * notifies its change listeners after adding a row.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        dataChanged = dataChanged || initLevel == 0;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Adds one row per row of the setter, holding its values. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (Map.Entry<String, Map<Integer, Object>> column : setter.getValues().entrySet()) {
            for (Map.Entry<Integer, Object> cell : column.getValue().entrySet()) {
                entry.get(rows[cell.getKey()]).set(column.getKey(), cell.getValue());
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    /**
     * No row-deleted event reaches the form's plug-ins in this stub, unlike the platform, which
     * notifies its change listeners when rows are deleted.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<Integer> sorted = Arrays.stream(rowIndexes).boxed().sorted((a, b) -> b - a).collect(Collectors.toList());
        for (int i : sorted) {
            if (i >= 0 && i < rows.size()) {
                rows.remove(i);
            }
        }
        dataChanged = true;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the rows are the entry's own collection: nothing is cached apart from it
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
