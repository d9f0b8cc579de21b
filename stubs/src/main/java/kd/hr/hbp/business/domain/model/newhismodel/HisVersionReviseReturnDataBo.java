/*
 * Stand-in for the platform: the records a revision of history versions gives back.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The records a revision of history versions gives back for one entity: the version records as
 * revised, which the caller may still update.
 */
public class HisVersionReviseReturnDataBo {

    private String entityNumber;

    private DynamicObject[] returnData;

    public HisVersionReviseReturnDataBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The version records as revised.
     */
    public DynamicObject[] getReturnData() {
        return returnData;
    }

    public void setReturnData(DynamicObject[] returnData) {
        this.returnData = returnData;
    }

    @Override
    public String toString() {
        return "HisVersionReviseReturnDataBo{entityNumber=" + entityNumber + ", returnData=" + Arrays.toString(returnData) + "}";
    }
}
