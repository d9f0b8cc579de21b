/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericDiscardEntity implements IPersonGenericEntity {

    public static PersonGenericDiscardEntity createPersonGenericEntity(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<PersonGenericDiscardDataEntity> getData() {
        throw new UnsupportedOperationException();
    }

    public Long getEventId() {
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
