/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRStringUtils {

    public static boolean equals(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean equalsIgnoreCase(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(String arg0) {
        throw new UnsupportedOperationException();
    }
}
