/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericRelateDataEntity {

    public PersonGenericRelateDataEntity(String arg0) {
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    public void setRelateDbDyMap(kd.bos.dataentity.entity.DynamicObjectCollection arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRelateHisDyMap(kd.bos.dataentity.entity.DynamicObjectCollection arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRelateHisDyRemoveSet(Set<Long> arg0) {
        throw new UnsupportedOperationException();
    }
}
