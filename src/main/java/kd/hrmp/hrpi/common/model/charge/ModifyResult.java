/* SKELETON */
package kd.hrmp.hrpi.common.model.charge;

import java.math.*;
import java.util.*;

public class ModifyResult {

    public ModifyResult() {
    }

    public kd.bos.dataentity.entity.DynamicObject getNewCharge() {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.DynamicObject getOldCharge() {
        throw new UnsupportedOperationException();
    }

    public void setNewCharge(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOldCharge(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }
}
