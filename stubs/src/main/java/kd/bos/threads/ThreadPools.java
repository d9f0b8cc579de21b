/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.threads;

import java.math.*;
import java.util.*;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static ThreadPool newCachedThreadPool(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static ThreadPool newCachedThreadPool(String arg0, int arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static ThreadPool newFixedThreadPool(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }
}
