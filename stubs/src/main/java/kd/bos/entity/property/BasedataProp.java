// Stand-in for the platform class of this name: a field that references one row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity, read from its metadata when first asked for. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    @Override
    public Object convert(Object value) {
        return kd.bos.host.Values.toRef(baseEntityId, value);
    }
}
