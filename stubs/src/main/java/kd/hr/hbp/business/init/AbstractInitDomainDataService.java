/*
 * Stand-in for the platform: the base of every init service that the init center runs on a batch.
 */
package kd.hr.hbp.business.init;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

/**
 * An init service: the init center ({@link CommonInitConsumer}) makes one per message, hands it
 * the batch ({@link #getInitInParam()}), an empty report ({@link #getInitOutParam()}) and the
 * batch's rows ({@link #getInfoWithMap()}, {@link #getInfoWithDynamicObject()}), and runs one
 * step: {@link #validate()}, {@link #save()}, {@link #rollbackAll()}, {@link #changeStatus()} or
 * {@link #changeSuccessStatus()}.
 * <p>
 * The data a batch writes carries the batch number in "initbatch" and its init status in
 * "initstatus". Data in status "0" or "1" has not taken effect and can be rolled back; data in
 * status "2" ({@value #SUCCESS_STATUS}) has taken effect. The status and rollback steps here work
 * on the batch's target entity (the batch's entity unless the message names another); services
 * that write further entities extend them.
 */
public abstract class AbstractInitDomainDataService {

    /**
     * The init status of data that has taken effect.
     */
    static final String SUCCESS_STATUS = "2";

    /**
     * The init statuses of data that has not taken effect yet, which a rollback removes.
     */
    private static final Set<String> NOT_EFFECTIVE_STATUSES = new HashSet<>(Arrays.asList("0", "1"));

    private static final Log LOG = LogFactory.getLog(AbstractInitDomainDataService.class);

    private InitInParam initInParam;

    private InitOutParam initOutParam;

    private String targetEntity;

    private String sourceStatus;

    private String targetStatus;

    private InitBatchData batchData = InitBatchData.empty();

    private boolean discarded;

    /**
     * Hands the service what the init center knows of the run before a step.
     *
     * @param inParam the batch
     * @param outParam the report the service fills
     * @param targetEntityNumber the entity the status and rollback steps work on
     * @param fromStatus the init status the batch's data is in, for the status steps
     * @param toStatus the init status to move it to, for changeStatus
     * @param data the batch's rows to run
     */
    void prepare(InitInParam inParam, InitOutParam outParam, String targetEntityNumber, String fromStatus,
                 String toStatus, InitBatchData data) {
        this.initInParam = inParam;
        this.initOutParam = outParam;
        this.targetEntity = targetEntityNumber;
        this.sourceStatus = fromStatus;
        this.targetStatus = toStatus;
        this.batchData = data;
        this.discarded = false;
    }

    /**
     * Whether the service gave up the run through {@link #discard()}.
     */
    boolean isDiscarded() {
        return discarded;
    }

    /**
     * Moves the batch's data in the target entity from the source status to the target status.
     */
    protected void changeStatus() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(targetEntity);
        QFilter[] batchFilters = new QFilter[]{
                new QFilter("initbatch", "=", initInParam.getBatchNumber()),
                new QFilter("initstatus", "=", sourceStatus)};
        DynamicObject[] objects = helper.loadDynamicObjectArray(batchFilters);
        for (DynamicObject object : objects) {
            object.set("initstatus", targetStatus);
        }
        helper.save(objects);
        LOG.info("init changeStatus: entity={}, initbatch={}, {} -> {}, rows={}", targetEntity,
                initInParam.getBatchNumber(), sourceStatus, targetStatus, objects.length);
    }

    /**
     * The batch has succeeded: moves its data from the source status to the status of data that
     * has taken effect ("2"), through {@link #changeStatus()}, so a service's own status work runs
     * too.
     */
    public void changeSuccessStatus() {
        targetStatus = SUCCESS_STATUS;
        changeStatus();
    }

    /**
     * Gives up this run of the batch (another run of the same entity and task holds it): nothing of
     * the run is recorded on the batch's rows, which a later message runs again.
     */
    public void discard() {
        discarded = true;
        LOG.warn("init run discarded: entity={}, initbatch={}, exectaskid={}", initInParam.getEntityNumber(),
                initInParam.getBatchNumber(), initInParam.getExecTaskId());
    }

    /**
     * The batch's rows as objects: "data" (a list of objects of the batch's entity, each under a new
     * id) and "idmapping" (each object's id to the set of ids of the rows it came from).
     */
    public Map<String, Object> getInfoWithDynamicObject() {
        return batchData.getInfoWithDynamicObject();
    }

    /**
     * The batch's rows as imported: "data" (a list of maps, each with the row's own "id" and its
     * values, a reference as the number it was imported as). The list holds the same rows in the
     * same order as {@link #getInfoWithDynamicObject()}.
     */
    public Map<String, Object> getInfoWithMap() {
        return batchData.getInfoWithMap();
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    /**
     * The report of the run: the outcome of each row by row id.
     */
    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /**
     * The init status the batch's data is in before a status step.
     */
    public Object getSourceStatus() {
        return sourceStatus;
    }

    /**
     * The init status a status step moves the batch's data to.
     */
    public String getTargetStatus() {
        return targetStatus;
    }

    /**
     * Removes the batch's data from the target entity, as far as it has not taken effect.
     */
    protected void rollbackAll() {
        QFilter[] batchFilters = new QFilter[]{
                new QFilter("initbatch", "=", initInParam.getBatchNumber()),
                new QFilter("initstatus", "in", NOT_EFFECTIVE_STATUSES)};
        new HRBaseServiceHelper(targetEntity).deleteByFilter(batchFilters);
        LOG.info("init rollbackAll: entity={}, initbatch={}", targetEntity, initInParam.getBatchNumber());
    }

    /**
     * Writes the batch's rows to the business data, reporting each row in the out param.
     */
    public abstract void save();

    /**
     * Checks the batch's rows, reporting each row in the out param.
     */
    public abstract void validate();
}
