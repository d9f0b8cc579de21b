/*
 * Stand-in for the platform: the distributed lock, kept in this JVM.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock named by a key. All DLock objects created with the same key share one lock, which is
 * re-entrant per thread: the thread holding it may lock it again and must unlock it as many times.
 * The stand-in runs in one JVM, so the lock is an in-process lock per key; the lock of a key is
 * dropped once no thread holds it or waits for it.
 */
public class DLock {

    /** Lock of each key, with the number of DLock calls currently using it. */
    private static final Map<String, KeyLock> LOCKS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    /**
     * Creates a handle on the lock of the given key.
     */
    public static DLock create(String key) {
        if (key == null) {
            throw new IllegalArgumentException("lock key must not be null");
        }
        return new DLock(key);
    }

    /**
     * Waits until the lock of this key is free and takes it.
     */
    public void lock() {
        KeyLock keyLock = acquireKeyLock();
        keyLock.lock.lock();
    }

    /**
     * Takes the lock of this key if it is free or already held by this thread; returns false at
     * once when another thread holds it.
     */
    public boolean tryLock() {
        KeyLock keyLock = acquireKeyLock();
        if (keyLock.lock.tryLock()) {
            return true;
        }
        releaseKeyLock(keyLock);
        return false;
    }

    /**
     * Releases one hold of the lock of this key.
     *
     * @throws IllegalMonitorStateException when the current thread does not hold the lock
     */
    public void unlock() {
        KeyLock keyLock;
        synchronized (LOCKS) {
            keyLock = LOCKS.get(key);
        }
        if (keyLock == null || !keyLock.lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("DLock " + key + " is not held by the current thread");
        }
        keyLock.lock.unlock();
        releaseKeyLock(keyLock);
    }

    /**
     * Returns the lock of this key, creating it if needed, and counts one more use of it.
     */
    private KeyLock acquireKeyLock() {
        synchronized (LOCKS) {
            KeyLock keyLock = LOCKS.computeIfAbsent(key, k -> new KeyLock());
            keyLock.users++;
            return keyLock;
        }
    }

    /**
     * Counts one use of the lock less and drops the lock when nothing uses it any more.
     */
    private void releaseKeyLock(KeyLock keyLock) {
        synchronized (LOCKS) {
            keyLock.users--;
            if (keyLock.users == 0) {
                LOCKS.remove(key, keyLock);
            }
        }
    }

    @Override
    public String toString() {
        return "DLock[" + key + "]";
    }

    /**
     * The lock of one key and the number of holds and waits on it.
     */
    private static final class KeyLock {

        private final ReentrantLock lock = new ReentrantLock();

        /** Holds plus waiting lock() calls; guarded by LOCKS. */
        private int users;
    }
}
