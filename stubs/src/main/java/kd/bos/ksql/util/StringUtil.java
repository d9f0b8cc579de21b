/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.ksql.util;

import java.math.*;
import java.util.*;

public class StringUtil {

    public static boolean equals(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException();
    }
}
