/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class ResultUtils {

    public static Map<String,Object> buildFail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> buildResult(Boolean arg0, String arg1, Map<String,String> arg2) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> buildSuccess(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
