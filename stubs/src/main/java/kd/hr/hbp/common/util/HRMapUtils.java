/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRMapUtils {

    public static boolean isEmpty(Map<?,?> arg0) {
        throw new UnsupportedOperationException();
    }
}
