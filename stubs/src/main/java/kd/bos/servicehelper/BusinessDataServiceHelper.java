/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper;

import java.math.*;
import java.util.*;

public class BusinessDataServiceHelper {

    public static kd.bos.dataentity.entity.DynamicObject[] load(String arg0, String arg1, kd.bos.orm.query.QFilter[] arg2) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.dataentity.entity.DynamicObject[] load(String arg0, String arg1, kd.bos.orm.query.QFilter[] arg2, String arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException();
    }

    public static Map<Object,kd.bos.dataentity.entity.DynamicObject> loadFromCache(String arg0, kd.bos.orm.query.QFilter[] arg1) {
        throw new UnsupportedOperationException();
    }

    public static Map<Object, kd.bos.dataentity.entity.DynamicObject> loadFromCache(String arg0, String arg1, kd.bos.orm.query.QFilter[] arg2) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.dataentity.entity.DynamicObject loadSingleFromCache(Long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.dataentity.entity.DynamicObject newDynamicObject(String arg0) {
        throw new UnsupportedOperationException();
    }
}
