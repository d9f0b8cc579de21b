/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.sec.user.utils;

import java.math.*;
import java.util.*;

public class UserOperationUtils {

    public static String getFullSpellByName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
