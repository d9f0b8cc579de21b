/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.constants.newhismodel;

import java.math.*;
import java.util.*;

public enum EnumHisOperateType {

    NO_TIME_SAVE_VERSION,
    SAVE_VERSION;

    public Object getType() {
        throw new UnsupportedOperationException();
    }
}
