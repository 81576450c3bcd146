// Stand-in for the platform class of this name: loads and creates full data entities.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored in this stub, so every row comes back with all its properties,
     * unlike the platform, which loads only the named ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.current().load(entityName, filters, orderBy, -1);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = Store.current().find(entityName, pk);
        if (obj == null) {
            throw new kd.bos.exception.KDBizException("data of " + entityName + " with id " + pk + " does not exist");
        }
        return obj;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.current().load(entityName, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

}
