// Stand-in for the platform's HR data service of this name: reads and writes one entity's table in
// the store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * The selectFields argument is ignored here, and whole rows of the entity come back from the
     * store. The platform helper loads only the fields it names, plus the id. queryOne, load and
     * the pk overloads go through here or the same load, so they ignore it too.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.current().load(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, Object[] pks) {
        return query(selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.current().load(entityName, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject loadOne(Object pk) {
        return Store.current().find(entityName, pk);
    }

    public DynamicObject loadOne(String selectFields, Object pk) {
        return loadOne(pk);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return loadOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", pks);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Store.current().query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.current().query(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.current().query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public boolean isExists(QFilter[] filters) {
        return Store.current().exists(entityName, filters);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(Object pk) {
        return isExists(new QFilter("id", "=", pk));
    }

    public Object saveOne(DynamicObject obj) {
        return Store.current().save(obj).get(0);
    }

    public Object[] save(DynamicObject[] objs) {
        return Store.current().save(objs).toArray();
    }

    public void update(DynamicObject[] objs) {
        Store.current().save(objs);
    }

    public void delete(Object[] pks) {
        Store.current().delete(entityName, Arrays.asList(pks));
    }

    public void deleteOne(Object pk) {
        delete(new Object[]{pk});
    }

    public void deleteByFilter(QFilter[] filters) {
        List<DynamicObject> rows = Store.current().load(entityName, filters, null, -1);
        delete(rows.stream().map(DynamicObject::getPkValue).toArray());
    }
}
