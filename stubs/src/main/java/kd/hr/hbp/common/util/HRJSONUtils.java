/*
 * Stand-in for the platform: reads values out of parsed JSON parameters.
 */
package kd.hr.hbp.common.util;

/**
 * Reads values out of parsed JSON parameters, where a number may arrive as any Number or as text.
 */
public class HRJSONUtils {

    private HRJSONUtils() {
    }

    /**
     * The value as a Long: a Number gives its long value, text its parsed digits. Null and blank
     * text give null.
     *
     * @throws NumberFormatException when the text is not a whole number
     */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return Long.valueOf(text);
    }
}
