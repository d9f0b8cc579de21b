package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.POSITION_RD;
import static kd.hrmp.hrpi.business.task.TaskRows.current;
import static kd.hrmp.hrpi.business.task.TaskRows.enabled;
import static kd.hrmp.hrpi.business.task.TaskRows.plain;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * When no extension takes it over: assignments without version ids get them, those in
 * effect the current ones, ended ones the versions in effect on their end date; then the task
 * switches its job and schedule off.
 */
class UpdHROrgPositonTaskTest {

    @Test
    void assignmentsGetTheVersionsOfTheirOrganisationAndPositionAndTheTaskStops() {
        long org = object("haos_adminorghr", "Lab");
        long orgUntil2021 = historic("haos_adminorghr", org, "2020-01-01", "2021-12-31");
        long orgSince2022 = historic("haos_adminorghr", org, "2022-01-01", "2999-12-31");
        long position = object("hbpm_positionhr", "Lab assistant");
        long positionUntil2021 = historic("hbpm_positionhr", position, "2020-01-01", "2021-12-31");
        long inEffect = assignment("1", "1", org, position, "2999-12-31", "position", position);
        long ended = assignment("2", "1", org, position, "2021-06-30", "position", position);
        long standardPosition = object("hbpm_stposition", "Lab engineer");
        long standardSince2022 = historic("hbpm_stposition", standardPosition, "2022-01-01", "2999-12-31");
        long job = object("hbjm_jobhr", "Engineer");
        long jobUntil2021 = historic("hbjm_jobhr", job, "2020-01-01", "2021-12-31");
        long onStandardPosition = assignment("2", "0", org, POSITION_RD, "2022-06-30", "stdposition", standardPosition);
        long onJob = assignment("2", "2", org, POSITION_RD, "2021-06-30", "job", job);

        new UpdHROrgPositonTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject current = current("hrpi_empposorgrel", inEffect);
        assertEquals(org, current.getLong("adminorgvid_id"));
        assertEquals(position, current.getLong("positionvid_id"));
        DynamicObject past = current("hrpi_empposorgrel", ended);
        assertEquals(orgUntil2021, past.getLong("adminorgvid_id"));
        assertEquals(positionUntil2021, past.getLong("positionvid_id"));
        DynamicObject standard = current("hrpi_empposorgrel", onStandardPosition);
        assertEquals(orgSince2022, standard.getLong("adminorgvid_id"));
        assertEquals(POSITION_RD, standard.getLong("positionvid_id"), "the position itself beside a standard one");
        assertEquals(standardSince2022, standard.getLong("stdpositionvid_id"));
        assertEquals(jobUntil2021, current("hrpi_empposorgrel", onJob).getLong("jobvid_id"));
        assertFalse(enabled("sch_job", "3PAYTFB1KXIF"));
        assertFalse(enabled("sch_schedule", "3PECW48Y=YRN"));
    }

    /**
     * The current row of a new object of another application.
     */
    private static long object(String entityNumber, String name) {
        long id = ORM.create().genLongId(entityNumber);
        return plain(entityNumber, "id", id, "boid", id, "iscurrentversion", Boolean.TRUE, "datastatus", "1",
                "initstatus", "2", "number", unique("V"), "name", name, "bsed", "2020-01-01");
    }

    /**
     * A version of the object, as the history of its application keeps it.
     */
    private static long historic(String entityNumber, long boid, String start, String end) {
        return plain(entityNumber, "boid", boid, "iscurrentversion", Boolean.FALSE, "initstatus", "2",
                "datastatus", end.startsWith("2999") ? "1" : "2", "bsed", start, "bsled", end);
    }

    /**
     * A current assignment of the business status and kind ("1" position, "0" standard position,
     * "2" job) in the organisation on the position, ending on the day given, with the field of its
     * kind.
     */
    private static long assignment(String status, String kind, long org, long position, String end,
            String kindField, long kindValue) {
        long person = version("hrpi_person", "number", unique("VID"), "name", "Assigned");
        return version("hrpi_empposorgrel", "person", person, "businessstatus", status, "apositiontype", kind,
                "adminorg", org, "position", position, kindField, kindValue, "startdate", "2020-01-01",
                "enddate", end);
    }
}
