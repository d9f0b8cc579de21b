/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum ChangeSourceEnum {

    MANUAL_ENTRY,
    OFFICE_CHANGE,
    POSITION_CHANGE;

    public Long getId() {
        throw new UnsupportedOperationException();
    }
}
