package kd.hrmp.hrpi.common.generic.entity;

import java.util.Collections;
import java.util.List;

/**
 * One data set of a discard request: the business objects of one entity to discard.
 */
public class PersonGenericDiscardDataEntity {

    private final String entityNumber;

    private final List<Long> boIdList;

    PersonGenericDiscardDataEntity(String entityNumber, List<Long> boIdList) {
        this.entityNumber = entityNumber;
        this.boIdList = Collections.unmodifiableList(boIdList);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The ids of the business objects (boid) to discard.
     */
    public List<Long> getBoIdList() {
        return boIdList;
    }

    @Override
    public String toString() {
        return entityNumber + boIdList;
    }
}
