/*
 * Stand-in for the platform: loads business data objects from the store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;

/**
 * A select list gives objects holding those fields; "FromCache" forms read the same store.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return EntityQuery.load(entityName, selectFields, filters, null, 0, -1);
    }

    /**
     * One page of objects in the given order; pages count from 0.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return EntityQuery.load(entityName, selectFields, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /**
     * The objects by their id, in id order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : EntityQuery.load(entityName, selectFields, filters, null, 0, -1)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    /**
     * The whole object with that id, or null.
     */
    public static DynamicObject loadSingle(Object id, String entityName) {
        DynamicObject[] objects = EntityQuery.load(entityName, null, new QFilter[]{new QFilter("id", "=", id)}, null, 0, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Long id, String entityName) {
        return loadSingle(id, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }
}
