/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.enums;

import java.math.*;
import java.util.*;

public enum AnonymousTypeEnum {

    CUSTOM;

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
