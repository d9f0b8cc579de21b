/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dlock;

import java.math.*;
import java.util.*;

public class DLock {

    public static DLock create(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void lock() {
        throw new UnsupportedOperationException();
    }

    public boolean tryLock() {
        throw new UnsupportedOperationException();
    }

    public void unlock() {
        throw new UnsupportedOperationException();
    }
}
