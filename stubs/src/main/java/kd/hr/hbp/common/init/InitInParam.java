/*
 * Stand-in for the platform: what the init center tells an init service about the batch to run.
 */
package kd.hr.hbp.common.init;

import java.util.Map;

/**
 * What the init center tells an init service about the batch it is to validate or save: the
 * entity of the mid-table rows, the batch number the rows carry, the task the batch belongs to and
 * further settings ({@code other}, e.g. "common$skip.biz.validate" or
 * "hric$subTaskInitBatchMap").
 */
public class InitInParam {

    private String entityNumber;

    private Long batchNumber;

    private Long execTaskId;

    private Map<String, Object> other;

    public InitInParam() {
    }

    /**
     * The entity whose rows the batch holds.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The batch number the batch's rows carry in their "initbatch" field.
     */
    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    /**
     * The id of the init task the batch belongs to.
     */
    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    /**
     * Further settings of the run by name.
     */
    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    @Override
    public String toString() {
        return "InitInParam{entityNumber=" + entityNumber + ", batchNumber=" + batchNumber
                + ", execTaskId=" + execTaskId + ", other=" + other + "}";
    }
}
