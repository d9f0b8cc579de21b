/*
 * Stand-in for the platform: the result of a history-version change of one entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The result of a history-version change of one entity: the entity, the event the change was
 * made under, and the version records the change wrote.
 */
public class VersionChangeRespData {

    private String entityNumber;

    private Long eventId;

    private DynamicObject[] newDynamicObjects;

    public VersionChangeRespData() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * The version records the change wrote.
     */
    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public void setNewDynamicObjects(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

    @Override
    public String toString() {
        return "VersionChangeRespData{entityNumber=" + entityNumber + ", eventId=" + eventId
                + ", newDynamicObjects=" + Arrays.toString(newDynamicObjects) + "}";
    }
}
