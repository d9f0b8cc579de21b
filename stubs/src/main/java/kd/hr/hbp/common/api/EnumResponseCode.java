/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.api;

import java.math.*;
import java.util.*;

public enum EnumResponseCode {

    FAIL,
    SUCCESS;

    public String getCode() {
        throw new UnsupportedOperationException();
    }
}
