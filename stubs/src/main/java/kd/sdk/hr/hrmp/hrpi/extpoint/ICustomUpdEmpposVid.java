/*
 * Stand-in for the platform: SKELETON
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import java.math.*;
import java.util.*;

public interface ICustomUpdEmpposVid {

    default boolean executeBoidAndVid(kd.bos.dataentity.entity.DynamicObjectCollection arg0) {
        return false;
    }

    default boolean updVidByTask() {
        return false;
    }
}
