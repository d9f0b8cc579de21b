/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper;

import java.math.*;
import java.util.*;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String arg0, String arg1, String arg2, Long arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException();
    }

    public static Object invokeBizService(String arg0, String arg1, String arg2, String arg3, Object[] arg4) {
        throw new UnsupportedOperationException();
    }
}
