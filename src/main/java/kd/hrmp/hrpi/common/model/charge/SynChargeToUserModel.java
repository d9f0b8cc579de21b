/* SKELETON */
package kd.hrmp.hrpi.common.model.charge;

import java.math.*;
import java.util.*;

public class SynChargeToUserModel {

    public SynChargeToUserModel() {
    }

    public List<kd.bos.dataentity.entity.DynamicObject> getChargePersonList() {
        throw new UnsupportedOperationException();
    }

    public void setChargePersonList(List<kd.bos.dataentity.entity.DynamicObject> arg0) {
        throw new UnsupportedOperationException();
    }
}
