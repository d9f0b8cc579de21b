/*
 * Stand-in for the platform: null-safe string comparison and emptiness check.
 */
package kd.bos.ksql.util;

/**
 * Null-safe string comparison and emptiness check.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * True when the text is null or has no character.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
