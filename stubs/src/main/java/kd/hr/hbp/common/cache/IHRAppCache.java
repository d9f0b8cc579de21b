/*
 * Stand-in for the platform: the cache of one HR application region.
 */
package kd.hr.hbp.common.cache;

/**
 * A cache of values by key within one region (see {@link HRAppCache#get(String)}). Entries stay
 * until they are removed or replaced.
 */
public interface IHRAppCache {

    /**
     * Returns the value of the key, or null when the key is absent.
     *
     * @param key  the key
     * @param type the type the caller expects the value to have
     * @throws ClassCastException when the cached value is not of the expected type
     */
    Object get(String key, Class<?> type);

    /**
     * Puts the value under the key, replacing any earlier value; a null value removes the key.
     */
    void put(String key, Object value);

    /**
     * Removes the key and its value, if present.
     */
    void remove(String key);
}
