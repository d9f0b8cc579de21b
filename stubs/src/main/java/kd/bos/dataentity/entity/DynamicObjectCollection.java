/*
 * Stand-in for the platform: a list of entity objects of one type, e.g. the rows of an entry.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;

    private transient Object parent;

    public DynamicObjectCollection() {
    }

    /**
     * @param dynamicObjectType the type of the objects it holds
     * @param parent the object that owns the collection, or null
     */
    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    /**
     * Adds and returns a new object of the collection's type.
     */
    public DynamicObject addNew() {
        DynamicObject dynamicObject = dynamicObjectType.createInstance();
        if (dynamicObjectType.getProperty("seq") != null) {
            dynamicObject.set("seq", size() + 1);
        }
        add(dynamicObject);
        return dynamicObject;
    }

    /**
     * The type of the objects; a collection made without one answers with its first object's.
     */
    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }
}
