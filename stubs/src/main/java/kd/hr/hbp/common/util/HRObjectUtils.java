/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRObjectUtils {

    public static Object clone(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
