/*
 * Stand-in for the platform: the hbpm service IInitPositionAndJobService (dark positions made by
 * the init center, rolled back or moved on with their init batch), working on hbpm_positionhr and
 * hbpm_workroleshr in the store.
 */
package kd.hr.hbpm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.mservice.HisDataHelper;

/**
 * The requests carry their init batch ("initbatch"); what they make carries that batch and the
 * init status "running" ("1") until the batch is moved on. Every answer has code 200.
 */
public class InitPositionAndJobService {

    /**
     * Makes a dark position for each request naming a standard position (see
     * {@link DarkPositions}).
     */
    public Map<String, Object> initAddDarkPosition(List<Map<String, Object>> requests) {
        return HisDataHelper.success(DarkPositions.add(requests, false));
    }

    /**
     * Makes a dark position for each request naming a job (see {@link DarkPositions}).
     */
    public Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> requests) {
        return HisDataHelper.success(DarkPositions.add(requests, true));
    }

    /**
     * Deletes the positions and work roles the init batch made; "data" holds the number of
     * positions deleted.
     *
     * @param initBatch the init batch
     */
    public Map<String, Object> rollbackPosition(Long initBatch) {
        if (initBatch == null) {
            return HisDataHelper.fail("The init batch is missing.");
        }
        int positions = 0;
        for (DynamicObject row : rowsOfBatch(DarkPositions.POSITION, initBatch)) {
            positions += row.getBoolean("iscurrentversion") ? 1 : 0;
        }
        new HRBaseServiceHelper(DarkPositions.POSITION).deleteByFilter(batchFilter(initBatch));
        new HRBaseServiceHelper(DarkPositions.WORK_ROLE).deleteByFilter(batchFilter(initBatch));
        return HisDataHelper.success(positions);
    }

    /**
     * Moves the positions and work roles the init batch made to the init status; "data" holds
     * the number of positions moved.
     *
     * @param param the batch under "initbatch" and the status under "initstatus"
     */
    public Map<String, Object> refreshPositionInitStatus(Map<String, Object> param) {
        Long initBatch = param == null ? null : ObjectConverter.toLong(param.get("initbatch"));
        String initStatus = param == null ? null : ObjectConverter.toText(param.get("initstatus"));
        if (initBatch == null || initStatus == null || initStatus.isEmpty()) {
            return HisDataHelper.fail("The init batch or the init status is missing.");
        }
        List<Long> moved = new ArrayList<>();
        for (String entity : new String[]{DarkPositions.POSITION, DarkPositions.WORK_ROLE}) {
            DynamicObject[] rows = rowsOfBatch(entity, initBatch);
            for (DynamicObject row : rows) {
                row.set("initstatus", initStatus);
                if (DarkPositions.POSITION.equals(entity) && row.getBoolean("iscurrentversion")) {
                    moved.add(row.getLong("id"));
                }
            }
            new HRBaseServiceHelper(entity).save(rows);
        }
        return HisDataHelper.success(moved.size());
    }

    private static DynamicObject[] rowsOfBatch(String entity, Long initBatch) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(batchFilter(initBatch));
    }

    private static QFilter[] batchFilter(Long initBatch) {
        return new QFilter[]{new QFilter("initbatch", "=", initBatch)};
    }
}
