/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper.coderule;

import java.math.*;
import java.util.*;

public class CodeRuleServiceHelper {

    public static String getNumber(String arg0, kd.bos.dataentity.entity.DynamicObject arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static List<String> getNumbers(String arg0, List<?> arg1) {
        throw new UnsupportedOperationException();
    }
}
