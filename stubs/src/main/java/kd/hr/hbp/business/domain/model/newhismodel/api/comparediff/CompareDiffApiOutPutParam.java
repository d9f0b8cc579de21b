/*
 * Stand-in for the platform: one record a comparison found unchanged from what is stored.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One record that a comparison with the stored records reports: the entity and the record as the
 * caller passed it in ({@code dyOriginal}).
 */
public class CompareDiffApiOutPutParam {

    private String entityNumber;

    private DynamicObject dyOriginal;

    public CompareDiffApiOutPutParam() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The record as the caller passed it in.
     */
    public DynamicObject getDyOriginal() {
        return dyOriginal;
    }

    public void setDyOriginal(DynamicObject dyOriginal) {
        this.dyOriginal = dyOriginal;
    }

    @Override
    public String toString() {
        return "CompareDiffApiOutPutParam{entityNumber=" + entityNumber + ", dyOriginal=" + dyOriginal + "}";
    }
}
