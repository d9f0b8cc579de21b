/*
 * Stand-in for the platform: the schedule manager, keeping whether jobs and schedules are enabled.
 */
package kd.bos.schedule.api;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Jobs and schedules are named by their platform ids (e.g. "2XQ/TJMOURJY"). Their state is kept
 * in the store, one row per id in {@value #JOB_ENTITY} or {@value #SCHEDULE_ENTITY} (number,
 * enable, modifier, modifytime), so a run can see which ones a task has switched off.
 */
public class ScheduleManager {

    private static final String JOB_ENTITY = "sch_job";

    private static final String SCHEDULE_ENTITY = "sch_schedule";

    private static final Log LOGGER = LogFactory.getLog(ScheduleManager.class);

    /**
     * Disables the job: the scheduler starts it no more.
     */
    public void disableJob(String jobId) {
        disable(JOB_ENTITY, jobId);
    }

    /**
     * Disables the schedule: it triggers its job no more.
     */
    public void disableSchedule(String scheduleId) {
        disable(SCHEDULE_ENTITY, scheduleId);
    }

    private static void disable(String entityNumber, String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("A job or schedule id is needed.");
        }
        List<DynamicObject> rows = EntityQuery.find(entityNumber, new QFilter[]{new QFilter("number", "=", id)}, null, 0, 1);
        DynamicObject row;
        if (rows.isEmpty()) {
            row = EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
            row.set("number", id);
        } else {
            row = rows.get(0);
        }
        row.set("enable", Boolean.FALSE);
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
        EntityStore.get().save(Collections.singletonList(row));
        LOGGER.info("{} {} disabled", JOB_ENTITY.equals(entityNumber) ? "job" : "schedule", id);
    }
}
