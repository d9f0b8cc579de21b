/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericDeleteDataEntity {

    public List<Long> getBoIdList() {
        throw new UnsupportedOperationException();
    }

    public String getEntityNumber() {
        throw new UnsupportedOperationException();
    }
}
