/* SKELETON */
package kd.hrmp.hrpi.common.enums;

import java.math.*;
import java.util.*;

public enum RelationType {

    INDIRECT_SUPERIOR,
    LEADER,
    SUPERIOR,
    SUPERIOR_LEADER;

    public String getType() {
        throw new UnsupportedOperationException();
    }
}
