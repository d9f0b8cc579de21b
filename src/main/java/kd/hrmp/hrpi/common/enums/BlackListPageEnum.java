/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum BlackListPageEnum {

    ;

    public static String getValueByKey(String arg0) {
        throw new UnsupportedOperationException();
    }
}
