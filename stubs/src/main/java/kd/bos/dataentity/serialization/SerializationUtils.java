/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.serialization;

import java.math.*;
import java.util.*;

public class SerializationUtils {

    public static Object deSerializeFromBase64(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static <T> T fromJsonString(String arg0, Class<T> arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object serializeToBase64(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static String toJsonString(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }
}
