/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity;

import java.math.*;
import java.util.*;

public class MainEntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {

    public kd.bos.dataentity.entity.DynamicObject createInstance() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getAlias() {
        throw new UnsupportedOperationException();
    }

    public Map<String,?> getAllFields() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String arg0) {
        throw new UnsupportedOperationException();
    }
}
