/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db.tx;

import java.math.*;
import java.util.*;

public class TX {

    public static TXHandle notSupported() {
        throw new UnsupportedOperationException();
    }

    public static TXHandle required() {
        throw new UnsupportedOperationException();
    }

    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException();
    }
}
