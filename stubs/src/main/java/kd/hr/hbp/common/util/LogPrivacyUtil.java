/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class LogPrivacyUtil {

    public static Object filterPrivacyProp(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object filterPrivacyProp(Map<String,Object> arg0, List<String> arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object filterPrivacyPropForDynamicObj(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }
}
