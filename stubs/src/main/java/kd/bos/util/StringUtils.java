/*
 * Stand-in for the platform: null-safe emptiness check for text.
 */
package kd.bos.util;

/**
 * Null-safe emptiness check for text.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the text is null or has no character.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
