/*
 * Stand-in for the platform: emptiness and membership checks for collections, maps and arrays.
 */
package kd.bos.orm.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Emptiness and membership checks for collections, maps and arrays.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * True when the iterator yields an element equal to the given one. The iterator is consumed up
     * to the match, or entirely when there is none.
     */
    public static boolean contains(Iterator<?> iterator, Object element) {
        if (iterator == null) {
            return false;
        }
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next(), element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the value is null, an empty collection, an empty map or an empty array.
     *
     * @throws IllegalArgumentException when the value is none of these kinds
     */
    public static boolean isEmpty(Object container) {
        if (container == null) {
            return true;
        }
        if (container instanceof Collection) {
            return ((Collection<?>) container).isEmpty();
        }
        if (container instanceof Map) {
            return ((Map<?, ?>) container).isEmpty();
        }
        if (container.getClass().isArray()) {
            return Array.getLength(container) == 0;
        }
        throw new IllegalArgumentException("Not a collection, map or array: " + container.getClass().getName());
    }
}
