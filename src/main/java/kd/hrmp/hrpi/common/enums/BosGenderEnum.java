/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum BosGenderEnum {

    ;

    public static int hRGenderConvert2BosGender(long arg0) {
        throw new UnsupportedOperationException();
    }
}
