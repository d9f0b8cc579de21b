/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.ext;

import java.math.*;
import java.util.*;

public class SyncParamModel {

    public SyncParamModel(kd.bos.permission.model.UserParam arg0, kd.bos.dataentity.entity.DynamicObject arg1) {
    }
}
