/*
 * Stand-in for the platform: the HR data service of one entity: queries, loads, saves and deletes
 * on the store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * "query" gives objects holding the selected fields, "queryOriginal" plain rows named by the select
 * list, "load" whole objects. Saving inserts objects with a new id and updates the others.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    /**
     * A new row of the named entry.
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        EntryProp entryProp = (EntryProp) EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName);
        return entryProp.getDynamicCollectionItemPropertyType().createInstance();
    }

    public int count(String entityNumber, QFilter[] filters) {
        return EntityQuery.count(entityNumber, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !EntityQuery.find(entityName, filters, null, 0, 1).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public DynamicObject[] query(QFilter[] filters) {
        return EntityQuery.load(entityName, null, filters, null, 0, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, Integer top) {
        return EntityQuery.load(entityName, selectFields, filters, orderBy, 0, top == null ? -1 : top);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(query(filters));
    }

    /**
     * The first object that the filters (a QFilter[]) meet, or the object with that id.
     */
    public DynamicObject queryOne(Object filtersOrId) {
        return queryOne("", filtersOrId);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(EntityQuery.load(entityName, selectFields, filters, null, 0, 1));
    }

    public DynamicObject queryOne(String selectFields, Object filtersOrId) {
        if (filtersOrId instanceof QFilter[]) {
            return queryOne(selectFields, (QFilter[]) filtersOrId);
        }
        if (filtersOrId instanceof QFilter) {
            return queryOne(selectFields, new QFilter[]{(QFilter) filtersOrId});
        }
        return queryOne(selectFields, new QFilter[]{new QFilter("id", "=", filtersOrId)});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return EntityQuery.queryRows(entityName, selectFields, filters, orderBy, 0, -1, false).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return EntityQuery.queryRows(entityName, selectFields, filters, null, 0, -1, false);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityQuery.queryRows(entityName, selectFields, filters, null, 0, 1, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(loadDynamicObjectArray(filters));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return EntityQuery.find(entityName, filters, null, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids == null ? new Object[0] : ids)});
    }

    public DynamicObject loadSingle(Object id) {
        return first(loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", id)}));
    }

    public Object[] save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null) {
            return new Object[0];
        }
        EntityStore.get().save(Arrays.asList(dynamicObjects));
        return dynamicObjects;
    }

    public Object[] save(DynamicObjectCollection dynamicObjects) {
        return save(dynamicObjects == null ? null : dynamicObjects.toArray(new DynamicObject[0]));
    }

    public void saveOne(DynamicObject dynamicObject) {
        save(new DynamicObject[]{dynamicObject});
    }

    public void updateDataOne(DynamicObject dynamicObject) {
        save(new DynamicObject[]{dynamicObject});
    }

    public void updateDatas(DynamicObject[] dynamicObjects) {
        save(dynamicObjects);
    }

    /**
     * Deletes the objects that the filters meet.
     */
    public void deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : EntityQuery.find(entityName, filters, null, 0, -1)) {
            ids.add(object.getPkValue());
        }
        EntityStore.get().delete(EntityMetadataCache.getDataEntityType(entityName), ids);
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects == null || objects.length == 0 ? null : objects[0];
    }
}
