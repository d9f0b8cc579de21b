package kd.hrmp.hrpi.common.generic.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Changes that a rule of one entity makes to the rows of another (or the same) entity: values for
 * rows of the save, values for stored rows, and rows of the save that must not be written.
 * <p>
 * Each value holder is an object of the related entity that carries the row's id and the changed
 * fields; the save merges them in before it writes.
 */
public class PersonGenericRelateDataEntity {

    private final String entityNumber;

    private final Map<Long, DynamicObject> relateHisDyMap = new LinkedHashMap<>();

    private final Map<Long, DynamicObject> relateDbDyMap = new LinkedHashMap<>();

    private final Set<Long> relateHisDyRemoveSet = new LinkedHashSet<>();

    /**
     * @param entityNumber the entity whose rows are changed
     */
    public PersonGenericRelateDataEntity(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Sets the values for rows that are part of the save, one holder per row id.
     */
    public void setRelateHisDyMap(DynamicObjectCollection relateHisDys) {
        fill(relateHisDyMap, relateHisDys);
    }

    /**
     * Sets the values for stored rows, one holder per row id.
     */
    public void setRelateDbDyMap(DynamicObjectCollection relateDbDys) {
        fill(relateDbDyMap, relateDbDys);
    }

    /**
     * Sets the ids of rows of the save that must not be written.
     */
    public void setRelateHisDyRemoveSet(Set<Long> removeIds) {
        relateHisDyRemoveSet.clear();
        if (removeIds != null) {
            relateHisDyRemoveSet.addAll(removeIds);
        }
    }

    /**
     * Whether there is no change at all.
     */
    public boolean isEmpty() {
        return relateHisDyMap.isEmpty() && relateDbDyMap.isEmpty() && relateHisDyRemoveSet.isEmpty();
    }

    String getEntityNumber() {
        return entityNumber;
    }

    Map<Long, DynamicObject> getRelateHisDyMap() {
        return Collections.unmodifiableMap(relateHisDyMap);
    }

    Map<Long, DynamicObject> getRelateDbDyMap() {
        return Collections.unmodifiableMap(relateDbDyMap);
    }

    Set<Long> getRelateHisDyRemoveSet() {
        return Collections.unmodifiableSet(relateHisDyRemoveSet);
    }

    private static void fill(Map<Long, DynamicObject> target, DynamicObjectCollection dys) {
        target.clear();
        if (dys != null) {
            for (DynamicObject dy : dys) {
                target.put(dy.getLong("id"), dy);
            }
        }
    }

    @Override
    public String toString() {
        return "PersonGenericRelateDataEntity{" + entityNumber + ", context=" + relateHisDyMap.keySet()
                + ", db=" + relateDbDyMap.keySet() + ", remove=" + relateHisDyRemoveSet + "}";
    }
}
