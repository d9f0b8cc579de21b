/*
 * Stand-in for the platform: null-safe string comparisons and emptiness checks.
 */
package kd.hr.hbp.common.util;

/**
 * Null-safe string comparisons and emptiness checks.
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * True when both are null or both hold the same characters, ignoring case.
     */
    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * True when the value is null or its text has no character.
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * True when the text is not null and has at least one character.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
