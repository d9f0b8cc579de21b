/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.util;

import java.math.*;
import java.util.*;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(List<?> arg0) {
        throw new UnsupportedOperationException();
    }
}
