/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.bussiness.cert;

import java.math.*;
import java.util.*;

public class HRCertCommonHelper {

    public static Map<String, String> verifyCertCount(String arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException();
    }
}
