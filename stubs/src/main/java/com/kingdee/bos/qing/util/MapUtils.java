/*
 * Stand-in for the platform: null-safe emptiness checks for maps.
 */
package com.kingdee.bos.qing.util;

import java.util.Map;

/**
 * Null-safe emptiness checks for maps.
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * True when the map is null or holds no entry.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * True when the map is not null and holds at least one entry.
     */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
