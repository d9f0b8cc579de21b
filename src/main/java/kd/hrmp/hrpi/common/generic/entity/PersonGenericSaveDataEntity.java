package kd.hrmp.hrpi.common.generic.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One data set of a save request: the rows of one entity.
 */
public class PersonGenericSaveDataEntity {

    private final String entityNumber;

    private final DynamicObjectCollection hisDyns;

    PersonGenericSaveDataEntity(String entityNumber, DynamicObjectCollection hisDyns) {
        this.entityNumber = entityNumber;
        this.hisDyns = hisDyns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The rows of the data set: the live collection, which the rules change in place.
     */
    public DynamicObjectCollection getHisDyns() {
        return hisDyns;
    }

    @Override
    public String toString() {
        return entityNumber + "(" + hisDyns.size() + ")";
    }
}
