/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.utils;

import java.math.*;
import java.util.*;

public class StringUtils {

    public static boolean equals(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBlank(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String join(Object[] arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
