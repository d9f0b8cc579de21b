/*
 * Stand-in for the platform: a callback that takes one value.
 */
package kd.bos.dataentity;

/**
 * A callback that receives one value, e.g. the map of row id to generated number that a code rule
 * hands back once the numbers are made.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface Consumer<T> {

    /**
     * Receives the value.
     */
    void accept(T value);
}
