package kd.hrmp.hrpi.common.generic.entity;

import java.util.Collections;
import java.util.List;

/**
 * One data set of a delete request: the business objects of one entity to delete.
 */
public class PersonGenericDeleteDataEntity {

    private final String entityNumber;

    private final List<Long> boIdList;

    PersonGenericDeleteDataEntity(String entityNumber, List<Long> boIdList) {
        this.entityNumber = entityNumber;
        this.boIdList = Collections.unmodifiableList(boIdList);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The ids of the business objects (boid) to delete with all their versions.
     */
    public List<Long> getBoIdList() {
        return boIdList;
    }

    @Override
    public String toString() {
        return entityNumber + boIdList;
    }
}
