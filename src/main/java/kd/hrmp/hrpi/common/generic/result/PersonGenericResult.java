/* SKELETON */
package kd.hrmp.hrpi.common.generic.result;

import java.math.*;
import java.util.*;

public class PersonGenericResult {

    public static PersonGenericResultBuilder create() {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> exception(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> fail(List<Map<String,Object>> arg0, List<Map<String,Object>> arg1) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> ok() {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> ok(List<Map<String,Object>> arg0) {
        throw new UnsupportedOperationException();
    }
}
