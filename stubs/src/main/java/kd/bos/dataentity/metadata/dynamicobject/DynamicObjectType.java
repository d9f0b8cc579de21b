/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.*;
import java.util.*;

public class DynamicObjectType {

    public kd.bos.dataentity.entity.DynamicObject createInstance() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException();
    }

    public DynamicProperty getProperty(String arg0) {
        throw new UnsupportedOperationException();
    }
}
