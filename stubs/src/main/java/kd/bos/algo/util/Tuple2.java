/*
 * Stand-in for the platform: a pair of two values with public fields.
 */
package kd.bos.algo.util;

import java.util.Objects;

/**
 * A pair of two values, read through the public fields {@code t1} and {@code t2}.
 *
 * @param <T> type of the first value
 * @param <U> type of the second value
 */
public class Tuple2<T, U> {

    public T t1;

    public U t2;

    public Tuple2(T first, U second) {
        this.t1 = first;
        this.t2 = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tuple2)) {
            return false;
        }
        Tuple2<?, ?> that = (Tuple2<?, ?>) other;
        return Objects.equals(t1, that.t1) && Objects.equals(t2, that.t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
