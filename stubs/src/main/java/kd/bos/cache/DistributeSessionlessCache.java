/*
 * Stand-in for the platform: a string cache shared by all sessions, with entries that expire.
 */
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

/**
 * A cache of string values by key, shared by all sessions and requests. Every entry lives for the
 * time given when it is put.
 */
public interface DistributeSessionlessCache {

    /**
     * Returns the value of the key, or null when the key is absent or its entry has expired.
     */
    Object get(String key);

    /**
     * Puts the value under the key, replacing any earlier value; the entry expires after the
     * given time.
     */
    void put(String key, String value, int timeout, TimeUnit unit);
}
