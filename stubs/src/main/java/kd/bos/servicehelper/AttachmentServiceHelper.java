/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper;

import java.math.*;
import java.util.*;

public class AttachmentServiceHelper {

    public static String saveTempToFileService(String arg0, String arg1, String arg2, Long arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void upload(String arg0, Object arg1, String arg2, List<Map<String,Object>> arg3) {
        throw new UnsupportedOperationException();
    }
}
