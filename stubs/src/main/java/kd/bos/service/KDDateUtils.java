/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.service;

import java.math.*;
import java.util.*;

public class KDDateUtils {

    public static TimeZone getSysTimeZone() {
        throw new UnsupportedOperationException();
    }
}
