/*
 * Stand-in for the platform: asks for a revision of history versions of one entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Asks for a revision of history versions of one entity: the entity and the version records
 * holding the revised values.
 */
public class HisVersionReviseParamBo {

    private String entityNumber;

    private DynamicObject[] reviseDys;

    public HisVersionReviseParamBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The version records holding the revised values.
     */
    public DynamicObject[] getReviseDys() {
        return reviseDys;
    }

    public void setReviseDys(DynamicObject[] reviseDys) {
        this.reviseDys = reviseDys;
    }

    @Override
    public String toString() {
        return "HisVersionReviseParamBo{entityNumber=" + entityNumber + ", reviseDys=" + Arrays.toString(reviseDys) + "}";
    }
}
