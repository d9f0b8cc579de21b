/*
 * Stand-in for the platform: creates the caches of each region, kept in this JVM.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Hands out one {@link DistributeSessionlessCache} per region: every caller naming the same region
 * gets the same cache, and regions never see each other's keys.
 */
public class CommonCacheFactory {

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    /**
     * Package-private: callers get the shared factory from {@link CacheFactory}.
     */
    CommonCacheFactory() {
    }

    /**
     * Returns the cache of the region, creating it on first use.
     *
     * @param region        name of the cache region, e.g. an application id
     * @param keyByRegion   whether keys are kept apart per region; the stand-in always keeps one
     *                      key space per region, so both values give the region's own cache
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean keyByRegion) {
        if (region == null) {
            throw new IllegalArgumentException("cache region must not be null");
        }
        return caches.computeIfAbsent(region, RegionCache::new);
    }

    /**
     * The entries of one region. An expired entry is removed when it is next read or replaced.
     */
    private static final class RegionCache implements DistributeSessionlessCache {

        private final String region;

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        RegionCache(String region) {
            this.region = region;
        }

        @Override
        public Object get(String key) {
            Entry entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (entry.isExpired(System.nanoTime())) {
                entries.remove(key, entry);
                return null;
            }
            return entry.value;
        }

        @Override
        public void put(String key, String value, int timeout, TimeUnit unit) {
            if (key == null || unit == null) {
                throw new IllegalArgumentException("cache key and time unit must not be null");
            }
            if (value == null || timeout <= 0) {
                // Nothing to keep: a null value, or an entry that would expire at once.
                entries.remove(key);
                return;
            }
            entries.put(key, new Entry(value, System.nanoTime() + unit.toNanos(timeout)));
        }

        @Override
        public String toString() {
            return "DistributeSessionlessCache[" + region + "]";
        }
    }

    /**
     * A cached value and the moment (System.nanoTime) it expires.
     */
    private static final class Entry {

        private final String value;

        private final long expiresAtNanos;

        Entry(String value, long expiresAtNanos) {
            this.value = value;
            this.expiresAtNanos = expiresAtNanos;
        }

        boolean isExpired(long nowNanos) {
            return nowNanos - expiresAtNanos >= 0;
        }
    }
}
