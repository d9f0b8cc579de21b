/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db.tx;

import java.math.*;
import java.util.*;

public class TXHandle implements AutoCloseable {

    public void close() {
        throw new UnsupportedOperationException();
    }

    public void markRollback() {
        throw new UnsupportedOperationException();
    }
}
