/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.servicehelper;

import java.math.*;
import java.util.*;

public class HRMServiceHelper {

    public static <T> T invokeBizService(String arg0, String arg1, String arg2, String arg3, Object[] arg4) {
        throw new UnsupportedOperationException();
    }

    public static Object invokeHRMPService(String arg0, String arg1, String arg2, Object[] arg3) {
        throw new UnsupportedOperationException();
    }

    public static Object invokeHRMPService(String arg0, String arg1, String arg2, Date arg3, ArrayList<Long> arg4, long arg5) {
        throw new UnsupportedOperationException();
    }

    public static <T> T invokeHRService(String arg0, String arg1, String arg2, Object[] arg3) {
        throw new UnsupportedOperationException();
    }
}
