/*
 * Stand-in for the platform: null-safe emptiness checks for arrays.
 */
package kd.hr.hbp.common.util;

/**
 * Null-safe emptiness checks for arrays.
 */
public class HRArrayUtils {

    private HRArrayUtils() {
    }

    /**
     * True when the array is null or has no element.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * True when the array is not null and has at least one element.
     */
    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
