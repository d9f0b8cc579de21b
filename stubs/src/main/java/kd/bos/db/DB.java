/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db;

import java.math.*;
import java.util.*;

public class DB {

    public static void execute(DBRoute arg0, String arg1, Object[] arg2) {
        throw new UnsupportedOperationException();
    }

    public static long[] genLongIds(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static <T> T query(DBRoute arg0, String arg1, Object[] arg2, ResultSetHandler<T> arg3) {
        throw new UnsupportedOperationException();
    }
}
