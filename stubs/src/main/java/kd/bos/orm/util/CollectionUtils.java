/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.util;

import java.math.*;
import java.util.*;

public class CollectionUtils {

    public static boolean contains(Iterator<Long> arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
