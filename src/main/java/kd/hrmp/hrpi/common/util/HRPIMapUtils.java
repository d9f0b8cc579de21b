/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class HRPIMapUtils {

    public static int getLongValueFromMap(Map<String,Object> arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(Map<?,?> arg0) {
        throw new UnsupportedOperationException();
    }
}
