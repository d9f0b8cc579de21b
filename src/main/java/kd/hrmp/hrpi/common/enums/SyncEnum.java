/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum SyncEnum {

    ;

    public static Set<String> getAllCode() {
        throw new UnsupportedOperationException();
    }
}
