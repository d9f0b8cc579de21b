/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.util;

import java.math.*;
import java.util.*;

public class StringUtils {

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException();
    }
}
