/*
 * Stand-in for the platform: asks whether records of one entity differ from what is stored.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Asks whether records of one entity differ from what is stored: the entity, the records, the
 * field that matches a record with its stored counterpart ({@code keyField}, e.g. "boid" or "id"),
 * and whether a null text counts as equal to an empty one.
 */
public class CompareDiffApiInputParam {

    private String entityNumber;

    private DynamicObject[] dynamicObjects;

    private String keyField;

    private boolean stringNullEqualsEmpty;

    public CompareDiffApiInputParam() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The records to compare.
     */
    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    /**
     * The field whose value matches a record with its stored counterpart.
     */
    public String getKeyField() {
        return keyField;
    }

    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    /**
     * Whether a null text counts as equal to an empty text.
     */
    public boolean isStringNullEqualsEmpty() {
        return stringNullEqualsEmpty;
    }

    public void setStringNullEqualsEmpty(boolean stringNullEqualsEmpty) {
        this.stringNullEqualsEmpty = stringNullEqualsEmpty;
    }

    @Override
    public String toString() {
        return "CompareDiffApiInputParam{entityNumber=" + entityNumber + ", keyField=" + keyField
                + ", stringNullEqualsEmpty=" + stringNullEqualsEmpty + ", dynamicObjects=" + Arrays.toString(dynamicObjects) + "}";
    }
}
