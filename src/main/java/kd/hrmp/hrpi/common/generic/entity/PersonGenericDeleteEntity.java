/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericDeleteEntity implements IPersonGenericEntity {

    public static PersonGenericDeleteEntity createPersonGenericEntity(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<PersonGenericDeleteDataEntity> getData() {
        throw new UnsupportedOperationException();
    }

    public boolean isMustAllSuccess() {
        throw new UnsupportedOperationException();
    }

    public long getTotalDataSize() {
        throw new UnsupportedOperationException();
    }

    public List<String> getEntityNumberList() {
        throw new UnsupportedOperationException();
    }
}
