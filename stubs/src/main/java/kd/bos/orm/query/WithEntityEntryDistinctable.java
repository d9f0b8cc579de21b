/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.orm.query;

import java.math.*;
import java.util.*;

public class WithEntityEntryDistinctable {

    public static Object get() {
        throw new UnsupportedOperationException();
    }
}
