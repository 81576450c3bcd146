// Stand-in for the platform class of this name: a field of an entity found by its path
// (employee.gender.name), through the references on the way.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Meta;

public class FilterField {
    private final IDataEntityProperty fieldProp;

    private FilterField(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public static FilterField create(DynamicObjectType entityType, String fieldName) {
        DynamicObjectType type = entityType;
        String[] parts = fieldName.split("\\.");
        IDataEntityProperty p = null;
        for (int i = 0; i < parts.length; i++) {
            p = type == null ? null : type.getProperty(parts[i]);
            if (p == null) {
                throw new IllegalArgumentException("field " + fieldName + " not found in " + entityType.getName());
            }
            type = p instanceof BasedataProp ? Meta.entityType(((BasedataProp) p).getBaseEntityId()) : null;
        }
        return new FilterField(p);
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
