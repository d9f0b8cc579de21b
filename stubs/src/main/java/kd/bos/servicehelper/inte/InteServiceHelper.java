/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper.inte;

import java.math.*;
import java.util.*;

public class InteServiceHelper {

    public static String getDateFormat(long arg0) {
        throw new UnsupportedOperationException();
    }
}
