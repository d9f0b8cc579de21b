/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum ErrorCodeEnum {

    PROCESS_ERROR,
    VALIDATE_ERROR,
    VALIDATE_FAILED;

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public String getInfo() {
        throw new UnsupportedOperationException();
    }
}
