/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.data;

import java.math.*;
import java.util.*;

public class BusinessDataReader {

    public static kd.bos.dataentity.entity.DynamicObject[] load(Object[] arg0, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType arg1, Boolean arg2) {
        throw new UnsupportedOperationException();
    }
}
