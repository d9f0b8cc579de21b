/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.util.*;

public class HRMultiEntityImptUtil {

    public static boolean isValid(kd.bos.metadata.entity.commonfield.Field arg0) {
        throw new UnsupportedOperationException();
    }
}
