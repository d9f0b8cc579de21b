/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.constants.newhismodel;

import java.math.*;
import java.util.*;

public enum EnumHisDataVersionStatus {

    EFFECTING;

    public Object getStatus() {
        throw new UnsupportedOperationException();
    }
}
