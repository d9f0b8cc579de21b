/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRDynamicObjectUtils {

    public static Map<String, Object> convertDynamicObjectToMap(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public static void copy(kd.bos.dataentity.entity.DynamicObject arg0, kd.bos.dataentity.entity.DynamicObject arg1) {
        throw new UnsupportedOperationException();
    }

    public static void copy(kd.bos.dataentity.entity.DynamicObject arg0, kd.bos.dataentity.entity.DynamicObject arg1, Set<String> arg2) {
        throw new UnsupportedOperationException();
    }

    public static void copy(kd.bos.dataentity.entity.DynamicObject arg0, kd.bos.dataentity.entity.DynamicObject arg1, Set<String> arg2, boolean arg3) {
        throw new UnsupportedOperationException();
    }
}
