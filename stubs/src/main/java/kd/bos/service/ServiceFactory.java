/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.service;

import java.math.*;
import java.util.*;

public class ServiceFactory {

    public static <T> T getService(Class<T> arg0) {
        throw new UnsupportedOperationException();
    }
}
