/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRInteDateTimeUtil {

    public static String formatDateByFieldProp(Object arg0, Date arg1, long arg2) {
        throw new UnsupportedOperationException();
    }
}
