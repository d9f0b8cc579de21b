/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.db;

import java.math.*;
import java.util.*;

public class DBRoute {

    public DBRoute(String arg0) {
    }

    public static DBRoute of(String arg0) {
        throw new UnsupportedOperationException();
    }
}
