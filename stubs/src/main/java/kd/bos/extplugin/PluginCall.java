/*
 * Stand-in for the platform: one call made on an extension plug-in.
 */
package kd.bos.extplugin;

/**
 * The call to make on each plug-in of an extension point.
 *
 * @param <T> the extension interface
 * @param <U> the result of the call
 */
@FunctionalInterface
public interface PluginCall<T, U> {

    /**
     * Makes the call on one plug-in and returns its result.
     */
    U call(T plugin);
}
