/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity;

import java.math.*;
import java.util.*;

public class TypesContainer {

    public static Object createInstance(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getOrRegisterSingletonInstance(String arg0) {
        throw new UnsupportedOperationException();
    }
}
