/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.cache;

import java.math.*;
import java.util.*;

public class HRAppCache {

    public static IHRAppCache get(String arg0) {
        throw new UnsupportedOperationException();
    }
}
