// Stand-in for the platform class of this name: a field a list selects for its rows, by its path
// from the listed entity (parentorg.name).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SortType;

public class ListField {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private SortType sortType = SortType.ASC;
    private IDataEntityProperty srcFieldProp;

    public ListField() {
    }

    public ListField(String listFieldKey) {
        this.key = listFieldKey;
        this.listFieldKey = listFieldKey;
        this.fieldName = listFieldKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
