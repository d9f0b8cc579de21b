/*
 * Stand-in for the platform: the init center's own records of batches and their rows, kept in the
 * store.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps what the init center knows in two entities of its own (metadata/initcenter.json):
 * <ul>
 * <li>"initcenter_batch": one per batch number: its task, entity, target entity, service, and the
 * outcome of its last step (laststep, state done/failed/discarded, message, row counts, and the
 * init status its data was last moved to).</li>
 * <li>"initcenter_row": one per imported row (mid-table row), its id being the row id: the batch,
 * the row as JSON ("content"), its position, and its outcome: state pending / valid / invalid /
 * saved / failed / rolledback, the step that reported it, the id of the record it produced and its
 * message.</li>
 * </ul>
 * Validate and save run on the rows of the batch that are not saved yet.
 */
final class InitCenterStore {

    static final String BATCH_ENTITY = "initcenter_batch";

    static final String ROW_ENTITY = "initcenter_row";

    static final String ROW_PENDING = "pending";

    static final String ROW_VALID = "valid";

    static final String ROW_INVALID = "invalid";

    static final String ROW_SAVED = "saved";

    static final String ROW_FAILED = "failed";

    static final String ROW_ROLLED_BACK = "rolledback";

    static final String BATCH_DONE = "done";

    static final String BATCH_FAILED = "failed";

    static final String BATCH_DISCARDED = "discarded";

    private InitCenterStore() {
    }

    private static HRBaseServiceHelper batches() {
        return new HRBaseServiceHelper(BATCH_ENTITY);
    }

    private static HRBaseServiceHelper rows() {
        return new HRBaseServiceHelper(ROW_ENTITY);
    }

    /**
     * The record of the message's batch, made or brought up to date with what the message says of
     * it.
     */
    static DynamicObject registerBatch(InitCenterMessage message) {
        DynamicObject batch = batches().loadDynamicObject(new QFilter("batchnumber", "=", message.getBatchNumber()));
        if (batch == null) {
            batch = batches().generateEmptyDynamicObject();
            batch.set("batchnumber", message.getBatchNumber());
        }
        batch.set("exectaskid", message.getExecTaskId());
        batch.set("entitynumber", message.getEntityNumber());
        batch.set("targetentity", message.getTargetEntity());
        batch.set("service", message.getService());
        batches().saveOne(batch);
        return batch;
    }

    /**
     * The batch number of each entity's batch in the task, the latest batch of an entity winning.
     */
    static Map<String, Object> subTaskBatches(Long execTaskId) {
        Map<String, Object> batchByEntity = new LinkedHashMap<>();
        for (DynamicObject batch : EntityQuery.find(BATCH_ENTITY,
                new QFilter[]{new QFilter("exectaskid", "=", execTaskId)}, "id", 0, -1)) {
            batchByEntity.put(batch.getString("entitynumber"), batch.getLong("batchnumber"));
        }
        return batchByEntity;
    }

    /**
     * Makes the message's rows the batch's rows to run: the rows of the batch not saved yet are
     * dropped, and each given row is kept under its "id" (a new id when it has none), except a row
     * whose id is already saved, which stays as it is.
     */
    static void keepRows(InitCenterMessage message) {
        Long batchNumber = message.getBatchNumber();
        List<Map<String, Object>> given = message.getRows();
        List<Long> givenIds = new ArrayList<>(given.size());
        for (Map<String, Object> row : given) {
            givenIds.add(rowId(row));
        }
        rows().deleteByFilter(new QFilter[]{new QFilter("batchnumber", "=", batchNumber),
                new QFilter("state", "!=", ROW_SAVED)});
        Set<Long> savedIds = new HashSet<>();
        List<Long> idsToCheck = new ArrayList<>(givenIds);
        idsToCheck.removeIf(Objects::isNull);
        if (!idsToCheck.isEmpty()) {
            for (DynamicObject saved : rows().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idsToCheck),
                    new QFilter("state", "=", ROW_SAVED)})) {
                savedIds.add(saved.getLong("id"));
            }
        }
        int seq = nextSeq(batchNumber);
        List<DynamicObject> kept = new ArrayList<>(given.size());
        for (int i = 0; i < given.size(); i++) {
            Map<String, Object> row = given.get(i);
            Long id = givenIds.get(i);
            if (id != null && savedIds.contains(id)) {
                continue;
            }
            Map<String, Object> content = new LinkedHashMap<>(row);
            content.remove("id");
            DynamicObject keptRow = rows().generateEmptyDynamicObject();
            if (id != null) {
                keptRow.set("id", id);
            }
            keptRow.set("batchnumber", batchNumber);
            keptRow.set("exectaskid", message.getExecTaskId());
            keptRow.set("entitynumber", message.getEntityNumber());
            keptRow.set("seq", seq++);
            keptRow.set("content", JSON.toJSONString(content, SerializerFeature.WriteMapNullValue));
            keptRow.set("state", ROW_PENDING);
            kept.add(keptRow);
        }
        rows().save(kept.toArray(new DynamicObject[0]));
    }

    private static Long rowId(Map<String, Object> row) {
        Object id = row.get("id");
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format("Init message: row id \"%s\" is not a number.", id));
        }
    }

    private static int nextSeq(Long batchNumber) {
        int seq = 1;
        for (DynamicObject row : EntityQuery.find(ROW_ENTITY,
                new QFilter[]{new QFilter("batchnumber", "=", batchNumber)}, null, 0, -1)) {
            seq = Math.max(seq, row.getInt("seq") + 1);
        }
        return seq;
    }

    /**
     * The rows of the batch that validate and save run on: those not saved yet, in their order.
     */
    static List<DynamicObject> rowsToRun(Long batchNumber) {
        return EntityQuery.find(ROW_ENTITY, new QFilter[]{new QFilter("batchnumber", "=", batchNumber),
                new QFilter("state", "!=", ROW_SAVED)}, "seq, id", 0, -1);
    }

    /**
     * Records the outcome of one row.
     */
    static void setRowOutcome(DynamicObject row, String step, String state, String targetId, String message) {
        row.set("laststep", step);
        row.set("state", state);
        row.set("targetid", targetId);
        row.set("message", message);
    }

    static void saveRows(List<DynamicObject> keptRows) {
        rows().save(keptRows.toArray(new DynamicObject[0]));
    }

    /**
     * Marks the saved rows of a rolled-back batch, so that a later save takes them again.
     */
    static void markRolledBack(Long batchNumber) {
        DynamicObject[] saved = rows().loadDynamicObjectArray(new QFilter[]{new QFilter("batchnumber", "=", batchNumber),
                new QFilter("state", "=", ROW_SAVED)});
        for (DynamicObject row : saved) {
            setRowOutcome(row, InitCenterMessage.STEP_ROLLBACK_ALL, ROW_ROLLED_BACK, null, null);
        }
        rows().save(saved);
    }

    /**
     * Records the outcome of the batch's last step.
     */
    static void setBatchOutcome(DynamicObject batch, String step, String state, String message) {
        batch.set("laststep", step);
        batch.set("state", state);
        batch.set("message", message);
        batch.set("modifytime", new Date());
        batches().saveOne(batch);
    }

    /**
     * Records the row counts of a validate or save and its outcome.
     */
    static void setBatchCounts(DynamicObject batch, int total, int succeeded, int failed) {
        batch.set("total", total);
        batch.set("succeeded", succeeded);
        batch.set("failed", failed);
    }
}
