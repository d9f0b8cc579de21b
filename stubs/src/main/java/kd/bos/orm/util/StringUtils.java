/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.util;

import java.math.*;
import java.util.*;

public class StringUtils {

    public static boolean isEmpty(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
