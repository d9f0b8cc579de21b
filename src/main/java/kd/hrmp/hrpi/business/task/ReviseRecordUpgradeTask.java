/*
 * Fills in missing change numbers on change records from their change logs, as a one-time
 * scheduled run. executeUpgrade loads every hrpi_reviserecord with an empty revisenumber and
 * fetches the hrpi_reviselog rows pointing at those records. It groups those logs by record,
 * copies values onto each matching record, and saves all loaded records in one transaction.
 * disableTask then turns off a fixed job and schedule.
 */
package kd.hrmp.hrpi.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 根据改调日志补全改调记录的改调编号等数据
 */
public class ReviseRecordUpgradeTask extends AbstractTask {

    // 改调记录
    private static String PAGE_REVISE_RECORD = "hrpi_reviserecord";

    // 改调日志
    private static String PAGE_REVISE_LOG = "hrpi_reviselog";

    // 改调记录
    private HRBaseServiceHelper reviseRecordHelper = new HRBaseServiceHelper(PAGE_REVISE_RECORD);
    // 改调日志
    private HRBaseServiceHelper reviseLogHelper = new HRBaseServiceHelper(PAGE_REVISE_LOG);

    private static final Log LOGGER = LogFactory.getLog(ReviseRecordUpgradeTask.class);

    /**
     * Meant to run once: the job and schedule are disabled after the upgrade. An upgrade that
     * rolled back rethrows its error, so they stay enabled for a later run.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long startTime = System.currentTimeMillis();
        LOGGER.info("数据升级任务 开始执行:");

        // 执行数据升级任务
        executeUpgrade();
        // 停用数据升级任务
        disableTask();

        LOGGER.info("数据升级任务: 执行完，共耗时 {} 毫秒", System.currentTimeMillis() - startTime);
    }

    private void executeUpgrade() {

        // All record updates share one transaction. Any exception rolls back the whole batch and
        // is logged and rethrown.
        try(TXHandle required = TX.required()) {
            try {

                // 改调记录 - 改调编号 为空
                QFilter reviseNumberFilter = new QFilter("revisenumber", "=", "");

                // Full records are loaded so the later save writes complete objects; the id map
                // lets each log group find its record.
                DynamicObject[] reviseRecordDynArr = reviseRecordHelper.loadDynamicObjectArray(
                        new QFilter[] {reviseNumberFilter});
                // id -> 改调记录
                Map<Long, DynamicObject> idVsRecordDynMap = Arrays.stream(reviseRecordDynArr)
                        .collect( Collectors.toMap(dyn -> dyn.getLong("id")
                                , dyn -> dyn ));

                List<Long> emptyValueReviseRecordIdList = Arrays.stream(reviseRecordDynArr)
                        .map(dyn -> dyn.getLong("id"))
                        .collect(Collectors.toList());
                QFilter reviseRecordIdFilter = new QFilter("reviserecord", "in", emptyValueReviseRecordIdList);
                DynamicObject[] reviseLogDynArr = reviseLogHelper.query("id, reviserecord, revisedate, revisenumber"
                        , new QFilter[] {reviseRecordIdFilter});
                Map<Long, List<DynamicObject>> reviseRecordIdVsDynListMap = Arrays.stream(reviseLogDynArr)
                        .collect(Collectors.groupingBy(dyn -> dyn.getLong("reviserecord.id")));
                Set<Map.Entry<Long, List<DynamicObject>>> entries = reviseRecordIdVsDynListMap.entrySet();
                // Each group holds the logs pointing at one loaded record, since the log query was
                // limited to those record ids.
                for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
                    // 改调记录id
                    Long reviseRecordId = entry.getKey();
                    // 改调记录关联的改调日志
                    List<DynamicObject> reviseRecordDynList = entry.getValue();
                    // 改调记录
                    DynamicObject reviseRecordDyn = idVsRecordDynMap.get(reviseRecordId);
                    // Takes the number from the first log in the group, in whatever order the
                    // query returned them; the logs are not sorted by revisedate here.
                    reviseRecordDyn.set("revisenumber", reviseRecordDynList.get(0).getString("revisenumber"));
                    // recorddate is taken from the record's own createtime, and issend is reset to
                    // false.
                    reviseRecordDyn.set("recorddate",reviseRecordDyn.getDate("createtime"));
                    reviseRecordDyn.set("issend",false);
                }
                // Saves every loaded record, including any that had no log and so still have an
                // empty revisenumber.
                reviseRecordHelper.save(reviseRecordDynArr);

            } catch (Exception ex) {
                required.markRollback();
                LOGGER.error("upgrade error", ex);
                // Rethrowing leaves execute before disableTask, so the job is not turned off.
                throw ex;
            }
        }
    }

    private void disableTask() {
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // 停用数据升级作业
        scheduleManager.disableJob("40KEQ5W1JS0U");
        // 停用数据升级调度计划
        scheduleManager.disableSchedule("40KF1TQMR3V3");
    }
}
