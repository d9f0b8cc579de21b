/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.org.utils;

import java.math.*;
import java.util.*;

public class DynamicObjectUtils {

    public static void copy(kd.bos.dataentity.entity.DynamicObject arg0, kd.bos.dataentity.entity.DynamicObject arg1) {
        throw new UnsupportedOperationException();
    }
}
