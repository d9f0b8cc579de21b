/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.api;

import java.math.*;
import java.util.*;

public class ApiResult {

    public static Object fail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object success(kd.bos.entity.operate.result.OperationResult arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> toMap(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
