/*
 * Stand-in for the platform: null-safe string checks and joining.
 */
package kd.bos.dataentity.utils;

/**
 * Null-safe string checks and joining.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * True when the value is null or its text is empty or only whitespace.
     */
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        String text = value.toString();
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text is null or has no character.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The texts of the values joined with the separator; a null value gives an empty text. A null
     * array gives null.
     */
    public static String join(Object[] values, String separator) {
        if (values == null) {
            return null;
        }
        String between = separator == null ? "" : separator;
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append(between);
            }
            if (values[i] != null) {
                joined.append(values[i]);
            }
        }
        return joined.toString();
    }
}
