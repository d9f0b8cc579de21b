/*
 * Stand-in for the platform: the consumer of the init queue, which runs an init service on a batch.
 */
package kd.hr.hbp.business.init;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;

/**
 * Takes an init message (see {@link InitCenterMessage} for its JSON form), makes the init service
 * it names, hands it the batch and runs the step it asks for, each step in a transaction of its
 * own that a failure rolls back. The outcome goes to the store (see {@link InitCenterStore}): on
 * the batch ("initcenter_batch": state done / failed / discarded, message, counts) and, for
 * validate and save, on each row ("initcenter_row": state, the id of the record it produced, its
 * message). A step that fails is an outcome and is recorded, not thrown; a message that can't be
 * run at all (not an init message, no such service) is thrown, and recorded on its batch when
 * the batch is known.
 * <p>
 * The rows of validate and save are those the message carries (they replace the batch's rows not
 * saved yet), else the batch's kept rows not saved yet. The "other" settings the service reads
 * always hold "hric$subTaskInitBatchMap": the batch number of each entity's batch in the same task
 * as the init center knows them, overlaid with the map the message gives.
 */
public class CommonInitConsumer implements MessageConsumer {

    private static final Log LOG = LogFactory.getLog(CommonInitConsumer.class);

    private static final String SUB_TASK_BATCH_KEY = "hric$subTaskInitBatchMap";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        InitCenterMessage initMessage = InitCenterMessage.parse(message);
        LOG.info("init message {} (resend={}): {}", messageId, resend, initMessage);
        DynamicObject batch = InitCenterStore.registerBatch(initMessage);
        AbstractInitDomainDataService service;
        try {
            service = createService(initMessage.getService());
            if (initMessage.isRowStep() && initMessage.getRows() != null) {
                InitCenterStore.keepRows(initMessage);
            }
        } catch (KDBizException e) {
            InitCenterStore.setBatchOutcome(batch, initMessage.getStep(), InitCenterStore.BATCH_FAILED, e.getMessage());
            throw e;
        }
        InitInParam inParam = buildInParam(initMessage);
        InitOutParam outParam = new InitOutParam();
        outParam.setExecTaskId(initMessage.getExecTaskId());
        if (initMessage.isRowStep()) {
            runRowStep(initMessage, service, batch, inParam, outParam);
        } else {
            runStatusStep(initMessage, service, batch, inParam, outParam);
        }
    }

    private static AbstractInitDomainDataService createService(String className) {
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(className, false, CommonInitConsumer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new KDBizException(String.format("Init message: no init service class %s.", className));
        }
        if (!AbstractInitDomainDataService.class.isAssignableFrom(serviceClass)) {
            throw new KDBizException(String.format("Init message: %s is not an init service.", className));
        }
        try {
            return (AbstractInitDomainDataService) serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new KDBizException(String.format("Init message: init service %s can't be made: %s", className, cause));
        }
    }

    private static InitInParam buildInParam(InitCenterMessage message) {
        Map<String, Object> other = new LinkedHashMap<>(message.getOther());
        Map<String, Object> subTaskBatches = InitCenterStore.subTaskBatches(message.getExecTaskId());
        Object given = other.get(SUB_TASK_BATCH_KEY);
        if (given instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) given).entrySet()) {
                subTaskBatches.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        other.put(SUB_TASK_BATCH_KEY, subTaskBatches);
        InitInParam inParam = new InitInParam();
        inParam.setEntityNumber(message.getEntityNumber());
        inParam.setBatchNumber(message.getBatchNumber());
        inParam.setExecTaskId(message.getExecTaskId());
        inParam.setOther(other);
        return inParam;
    }

    /**
     * Runs validate or save on the batch's rows not saved yet (the message's rows, when it carries
     * any, are kept as the batch's rows before) and records each row's outcome.
     */
    private static void runRowStep(InitCenterMessage message, AbstractInitDomainDataService service,
                                   DynamicObject batch, InitInParam inParam, InitOutParam outParam) {
        List<DynamicObject> rows = InitCenterStore.rowsToRun(message.getBatchNumber());
        InitBatchData data = InitBatchData.build(message.getEntityNumber(), message.getJoinEntities(), rows);
        service.prepare(inParam, outParam, message.getTargetEntity(), message.getSourceStatus(),
                message.getTargetStatus(), data);
        Throwable failure = null;
        if (data.size() > 0) {
            boolean validate = InitCenterMessage.STEP_VALIDATE.equals(message.getStep());
            failure = runInTransaction(validate ? service::validate : service::save);
            if (service.isDiscarded()) {
                InitCenterStore.setBatchOutcome(batch, message.getStep(), InitCenterStore.BATCH_DISCARDED,
                        "Discarded: another run of the same entity and task holds the batch.");
                return;
            }
        }
        int succeeded = recordRows(message.getStep(), rows, data, outParam, failure);
        InitCenterStore.setBatchCounts(batch, rows.size(), succeeded, rows.size() - succeeded);
        String summary = String.format("%d rows: %d succeeded, %d failed.", rows.size(), succeeded, rows.size() - succeeded);
        if (failure != null) {
            InitCenterStore.setBatchOutcome(batch, message.getStep(), InitCenterStore.BATCH_FAILED,
                    describe(failure) + "\n" + summary);
        } else {
            InitCenterStore.setBatchOutcome(batch, message.getStep(), InitCenterStore.BATCH_DONE, summary);
        }
    }

    /**
     * Records each row's outcome: its conversion error, else the error the service reported, else
     * the step's failure, else success with the id of the record it produced.
     *
     * @return the number of rows that succeeded
     */
    private static int recordRows(String step, List<DynamicObject> rows, InitBatchData data, InitOutParam outParam,
                                  Throwable failure) {
        boolean validate = InitCenterMessage.STEP_VALIDATE.equals(step);
        String failedState = validate ? InitCenterStore.ROW_INVALID : InitCenterStore.ROW_FAILED;
        String successState = validate ? InitCenterStore.ROW_VALID : InitCenterStore.ROW_SAVED;
        Map<Long, InitOutMessage> outcomes = outParam.getData();
        int succeeded = 0;
        for (DynamicObject row : rows) {
            Long midId = row.getLong("id");
            String conversionError = data.getRowError(midId);
            InitOutMessage outcome = outcomes.get(midId);
            if (conversionError != null) {
                InitCenterStore.setRowOutcome(row, step, failedState, null, conversionError);
            } else if (outcome != null && !outcome.getSuccess()) {
                InitCenterStore.setRowOutcome(row, step, failedState, null, outcome.getMessage());
            } else if (failure != null) {
                InitCenterStore.setRowOutcome(row, step, failedState, null, describe(failure));
            } else {
                String targetId = outcome != null && outcome.getTargetId() != null ? outcome.getTargetId()
                        : String.valueOf(data.getTargetId(midId));
                String text = outcome == null || outcome.getMessage() == null ? null : outcome.getMessage().trim();
                InitCenterStore.setRowOutcome(row, step, successState, targetId, text);
                succeeded++;
            }
        }
        for (Long reported : outcomes.keySet()) {
            if (data.getTargetId(reported) == null) {
                LOG.warn("init {}: the service reported on row {}, which the batch does not run", step, reported);
            }
        }
        InitCenterStore.saveRows(rows);
        return succeeded;
    }

    /**
     * Runs rollbackAll, changeStatus or changeSuccessStatus and records the outcome on the batch.
     */
    private static void runStatusStep(InitCenterMessage message, AbstractInitDomainDataService service,
                                      DynamicObject batch, InitInParam inParam, InitOutParam outParam) {
        service.prepare(inParam, outParam, message.getTargetEntity(), message.getSourceStatus(),
                message.getTargetStatus(), InitBatchData.empty());
        String step = message.getStep();
        Throwable failure;
        if (InitCenterMessage.STEP_ROLLBACK_ALL.equals(step)) {
            failure = runInTransaction(service::rollbackAll);
        } else if (InitCenterMessage.STEP_CHANGE_STATUS.equals(step)) {
            failure = runInTransaction(service::changeStatus);
        } else {
            failure = runInTransaction(service::changeSuccessStatus);
        }
        if (failure != null) {
            InitCenterStore.setBatchOutcome(batch, step, InitCenterStore.BATCH_FAILED, describe(failure));
            return;
        }
        if (InitCenterMessage.STEP_ROLLBACK_ALL.equals(step)) {
            // Data that has taken effect stays through a rollback, and so do the rows it came from.
            if (AbstractInitDomainDataService.SUCCESS_STATUS.equals(batch.getString("initstatus"))) {
                InitCenterStore.setBatchOutcome(batch, step, InitCenterStore.BATCH_DONE,
                        "Rolled back; the batch's data had taken effect and stays.");
                return;
            }
            InitCenterStore.markRolledBack(message.getBatchNumber());
            batch.set("initstatus", null);
            InitCenterStore.setBatchOutcome(batch, step, InitCenterStore.BATCH_DONE, "Rolled back.");
        } else {
            batch.set("initstatus", service.getTargetStatus());
            InitCenterStore.setBatchOutcome(batch, step, InitCenterStore.BATCH_DONE,
                    String.format("Init status %s -> %s.", service.getSourceStatus(), service.getTargetStatus()));
        }
    }

    /**
     * Runs the work in a transaction of its own (a nested scope inside the caller's), which a
     * failure rolls back. A runtime failure, or a class that can't be loaded, is the step's
     * failure; anything else is rethrown.
     *
     * @return the failure, or null when the work succeeded
     */
    private static Throwable runInTransaction(Runnable work) {
        try (TXHandle handle = TX.requiresNew()) {
            boolean succeeded = false;
            try {
                work.run();
                succeeded = true;
                return null;
            } catch (RuntimeException | LinkageError e) {
                LOG.error("init step failed", e);
                return e;
            } finally {
                if (!succeeded) {
                    handle.markRollback();
                }
            }
        }
    }

    /**
     * The failure's message, else its cause's, else its class name.
     */
    private static String describe(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            String text = cause.getMessage();
            if (text != null && !text.trim().isEmpty()) {
                return text;
            }
            if (cause.getCause() == null) {
                return cause.getClass().getName();
            }
        }
        return failure.getClass().getName();
    }
}
