/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity;

import java.math.*;
import java.util.*;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String arg0, Collection<?> arg1) {
        throw new UnsupportedOperationException();
    }
}
