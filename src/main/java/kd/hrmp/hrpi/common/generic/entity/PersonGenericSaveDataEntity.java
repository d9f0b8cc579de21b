/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericSaveDataEntity {

    public String getEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public List<kd.bos.dataentity.entity.DynamicObject> getHisDyns() {
        throw new UnsupportedOperationException();
    }
}
