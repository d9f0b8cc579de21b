/*
 * Stand-in for the platform: emptiness check for a value taken as text.
 */
package kd.bos.orm.util;

/**
 * Emptiness check for a value taken as text.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the value is null or its text has no character.
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
