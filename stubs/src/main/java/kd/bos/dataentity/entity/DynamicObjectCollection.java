/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.entity;

import java.math.*;
import java.util.*;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType arg0, Object arg1) {
    }

    public DynamicObject addNew() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        throw new UnsupportedOperationException();
    }
}
