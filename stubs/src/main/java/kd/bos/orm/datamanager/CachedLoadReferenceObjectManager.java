/*
 * Stand-in for the platform: switches the thread's cache of referenced base data. References are
 * read from the store when first used, so there is no cache to switch here; the switch is kept
 * per thread for whoever asks.
 */
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disabled) {
        DISABLED.set(disabled);
    }

    public static boolean isRefBasedataCacheDisabled() {
        return DISABLED.get();
    }
}
