/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRJSONUtils {

    public static Long getLongValOfCustomParam(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
