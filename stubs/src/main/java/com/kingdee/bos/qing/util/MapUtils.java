/*
 * Stand-in for the platform: SKELETON
 */
package com.kingdee.bos.qing.util;

import java.math.*;
import java.util.*;

public class MapUtils {

    public static boolean isEmpty(Map<?,?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(Map<Long,String> arg0) {
        throw new UnsupportedOperationException();
    }
}
