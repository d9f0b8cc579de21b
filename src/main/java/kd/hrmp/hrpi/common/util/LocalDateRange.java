/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class LocalDateRange {

    public static LocalDateRange of(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static LocalDateRange ofClosed(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean overlaps(LocalDateRange arg0) {
        throw new UnsupportedOperationException();
    }
}
