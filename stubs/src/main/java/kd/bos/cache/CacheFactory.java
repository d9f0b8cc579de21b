/*
 * Stand-in for the platform: entry point to the caches, which are kept in this JVM.
 */
package kd.bos.cache;

/**
 * Hands out the cache factory shared by all callers.
 */
public class CacheFactory {

    private static final CommonCacheFactory COMMON_CACHE_FACTORY = new CommonCacheFactory();

    private CacheFactory() {
    }

    /**
     * Returns the one common cache factory of this JVM.
     */
    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON_CACHE_FACTORY;
    }
}
