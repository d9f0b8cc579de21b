package kd.hrmp.hrpi.common.util;

import java.util.Map;

/**
 * Reads of request maps.
 */
public final class HRPIMapUtils {

    private HRPIMapUtils() {
    }

    /**
     * The value under the key as a long: a number gives its long value, numeric text gives its
     * number; a missing, empty or non-numeric value gives 0.
     */
    public static long getLongValueFromMap(Map<String, Object> map, String key) {
        if (map == null) {
            return 0L;
        }
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? 0L : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Whether the map holds at least one entry.
     */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
