/*
 * Stand-in for the platform: null-safe emptiness check for maps.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

/**
 * Null-safe emptiness check for maps.
 */
public class HRMapUtils {

    private HRMapUtils() {
    }

    /**
     * True when the map is null or holds no entry.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
