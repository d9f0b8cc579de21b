/*
 * Stand-in for the platform: null-safe emptiness checks for collections.
 */
package kd.bos.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks for collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * True when the collection is null or holds no element.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when the collection is not null and holds at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
