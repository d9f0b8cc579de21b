/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRBaseUtils {

    public static Date getMaxEndDate() {
        throw new UnsupportedOperationException();
    }
}
