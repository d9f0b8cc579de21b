/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class PersonGenericUtil {

    public static int dateDiff(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date getMidnight(Date arg0) {
        throw new UnsupportedOperationException();
    }
}
