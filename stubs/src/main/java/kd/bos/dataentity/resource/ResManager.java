/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.resource;

import java.math.*;
import java.util.*;

public class ResManager {

    public static String loadKDString(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static String loadKDString(String arg0, String arg1, String arg2, Object... arg3) {
        throw new UnsupportedOperationException();
    }
}
