/*
 * Stand-in for the platform: reads objects of a type by their ids.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /**
     * The objects with these ids, in the order of the ids, as objects of the given type (which
     * may hold only some fields); an id without an object is skipped. References are read when
     * first used, whatever loadReferenceData says.
     */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type, Boolean loadReferenceData) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject object : EntityQuery.find(type.getName(), new QFilter[]{new QFilter("id", "in", ids)}, null, 0, -1)) {
            byId.put(object.getPkValue(), EntityQuery.copy(object, type));
        }
        List<DynamicObject> objects = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject object = byId.get(id instanceof Number ? ((Number) id).longValue() : id);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }
}
