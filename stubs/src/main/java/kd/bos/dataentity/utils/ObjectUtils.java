/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.utils;

import java.math.*;
import java.util.*;

public class ObjectUtils {

    public static boolean isEmpty(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
