/*
 * Stand-in for the platform: the HR application caches, kept in this JVM.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one {@link IHRAppCache} per region name, e.g. "hrpi:DevelopParamConfig": every caller
 * naming the same region gets the same cache.
 */
public class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    /**
     * Returns the cache of the region, creating it on first use.
     */
    public static IHRAppCache get(String region) {
        if (region == null) {
            throw new IllegalArgumentException("cache region must not be null");
        }
        return CACHES.computeIfAbsent(region, RegionCache::new);
    }

    /**
     * The entries of one region.
     */
    private static final class RegionCache implements IHRAppCache {

        private final String region;

        private final Map<String, Object> entries = new ConcurrentHashMap<>();

        RegionCache(String region) {
            this.region = region;
        }

        @Override
        public Object get(String key, Class<?> type) {
            Object value = entries.get(key);
            if (value != null && type != null && !type.isInstance(value)) {
                throw new ClassCastException(String.format("Cache %s holds a %s under %s, not a %s",
                        region, value.getClass().getName(), key, type.getName()));
            }
            return value;
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }

        @Override
        public String toString() {
            return "HRAppCache[" + region + "]";
        }
    }
}
