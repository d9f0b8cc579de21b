/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum BlackListLogEnum {

    ADD,
    REMOVE,
    UPDATE;

    public String getValue() {
        throw new UnsupportedOperationException();
    }
}
