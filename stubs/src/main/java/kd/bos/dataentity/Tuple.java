/*
 * Stand-in for the platform: a pair of two values with public fields.
 */
package kd.bos.dataentity;

import java.util.Objects;

/**
 * A pair of two values, read through the public fields {@code item1} and {@code item2}.
 *
 * @param <T> type of the first value
 * @param <U> type of the second value
 */
public class Tuple<T, U> {

    public T item1;

    public U item2;

    public Tuple(T item1, U item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    /**
     * A new pair of the two values; either may be null.
     */
    public static <T, U> Tuple<T, U> create(T item1, U item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> that = (Tuple<?, ?>) other;
        return Objects.equals(item1, that.item1) && Objects.equals(item2, that.item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
