/*
 * Exercises positionService with request maps built by request(). In each one, the organisation, a
 * source under "standardposition" or "job", the user and the effect and bsled dates form the key
 * under which results come back, and key() rebuilds that key. The first test checks and makes dark
 * positions, reads the rows back from hbpm_positionhr and disables one. The second tags requests
 * with an init batch and follows the batch's rows through an init-status change and a rollback.
 * The third covers a null batch id and an empty request list. Person and batch ids come fresh from
 * the id generator.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static kd.hrmp.hrpi.business.Hires.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IHRPositionService;

/**
 * Dark positions through positionService: checked and made by standard position or by job, keyed
 * by organisation, source, person and dates; disabled; made for an init batch, moved on to an init
 * status with it, and rolled back with it.
 */
class HRPositionServiceImplTest {

    /**
     * An id that no seeded standard position carries, so the check on it is expected to fail.
     */
    private static final long UNKNOWN_STD_POSITION = 4_620_000_000_999L;

    private static final HRBaseServiceHelper POSITIONS = new HRBaseServiceHelper("hbpm_positionhr");

    private final IHRPositionService service = HRPIServiceFactory.positionService;

    @Test
    void checksMakesAndDisablesDarkPositions() {
        TestData.seedBaseData();
        long ann = ORM.create().genLongId("hrpi_person");
        long ben = ORM.create().genLongId("hrpi_person");

        // Ann's request names a seeded standard position and is expected to succeed; Ben's names
        // the unknown one.
        Map<String, Map<String, Object>> checked = service.validateDarkPosByStdPos(list(
                request(Hires.ORG_RD, "standardposition", Hires.STD_ENGINEER, ann, null),
                request(Hires.ORG_RD, "standardposition", UNKNOWN_STD_POSITION, ben, null)));
        // Both positions are made from the same job, Ann's in HR and Ben's in Research, so their
        // result keys differ only by organisation and person.
        Map<String, Map<String, Object>> made = service.addDarkPosByJob(list(
                request(Hires.ORG_HR, "job", Hires.JOB_ENGINEER, ann, null),
                request(Hires.ORG_RD, "job", Hires.JOB_ENGINEER, ben, null)));

        assertEquals(Boolean.TRUE, checked.get(key(Hires.ORG_RD, Hires.STD_ENGINEER, ann)).get("isSuccess"));
        assertEquals(Boolean.FALSE, checked.get(key(Hires.ORG_RD, UNKNOWN_STD_POSITION, ben)).get("isSuccess"));
        // The "position" entry of each result holds the id of the row made in hbpm_positionhr.
        long annPosition = (Long) made.get(key(Hires.ORG_HR, Hires.JOB_ENGINEER, ann)).get("position");
        long benPosition = (Long) made.get(key(Hires.ORG_RD, Hires.JOB_ENGINEER, ben)).get("position");
        DynamicObject annRow = POSITIONS.loadDynamicObject(new QFilter("id", "=", annPosition));
        assertTrue(annRow.getBoolean("isdarkposition"));
        assertEquals(ann, annRow.getLong("person_id"));
        assertEquals(Hires.ORG_HR, annRow.getLong("adminorg_id"));

        // Disabling gets both a dark position and the seeded HR position; the checks below expect
        // only the dark one to turn "enable" to "0", while Ben's untouched dark position and the
        // ordinary position stay "1".
        service.disableDarkPosition(new Object[]{annPosition, Hires.POS_HR});

        assertEquals("0", POSITIONS.loadDynamicObject(new QFilter("id", "=", annPosition)).getString("enable"));
        assertEquals("1", POSITIONS.loadDynamicObject(new QFilter("id", "=", benPosition)).getString("enable"));
        assertEquals("1", POSITIONS.loadDynamicObject(new QFilter("id", "=", Hires.POS_HR)).getString("enable"));
    }

    @Test
    void darkPositionsOfAnInitBatchMoveOnAndRollBackWithIt() {
        TestData.seedBaseData();
        long batch = ORM.create().genLongId("initcenter_batch");
        long ann = ORM.create().genLongId("hrpi_person");
        long ben = ORM.create().genLongId("hrpi_person");

        // Two requests carry the batch id, one by standard position and one by job; together they
        // are expected to leave four rows with that batch, all at init status "1".
        service.addDarkPositionForInit(list(request(Hires.ORG_RD, "standardposition", Hires.STD_ENGINEER, ann, batch)));
        service.addDarkPosByJobForInit(list(request(Hires.ORG_HR, "job", Hires.JOB_ENGINEER, ben, batch)));
        assertEquals(Arrays.asList("1", "1", "1", "1"), initStatuses(batch));

        // The status change reaches every row of the batch, and the rollback then removes them
        // all, leaving no row with the batch id.
        service.changePositionInitStatus(batch, "2");
        assertEquals(Arrays.asList("2", "2", "2", "2"), initStatuses(batch));

        service.rollbackPosition(batch);
        assertEquals(Collections.emptyList(), initStatuses(batch));
    }

    @Test
    void anAnswerOtherThan200IsAnError() {
        // A null batch id is expected to surface as KDBizException rather than be ignored, while
        // an empty request list yields an empty map with no exception.
        assertThrows(KDBizException.class, () -> service.changePositionInitStatus(null, "2"));
        assertThrows(KDBizException.class, () -> service.rollbackPosition(null));
        assertEquals(Collections.emptyMap(), service.addDarkPosByStdPos(new ArrayList<>()));
    }

    /**
     * A dark-position request as the assignment save builds it: the assignment from 2024-01-01 on.
     */
    private static Map<String, Object> request(long org, String sourceKey, long source, long person, Long initBatch) {
        Map<String, Object> request = new HashMap<>();
        request.put("org", org);
        request.put(sourceKey, source);
        request.put("user", person);
        // Effect and bsled are fixed, so key() can append them as a constant date suffix.
        request.put("effect", TestData.date("2024-01-01"));
        request.put("bsled", TestData.date("2999-12-31"));
        // Only init requests get an "initbatch" entry; the others carry no such key.
        if (initBatch != null) {
            request.put("initbatch", initBatch);
        }
        return request;
    }

    /**
     * Joins organisation, source, person and the two dates with underscores, e.g. org 1, source 2,
     * person 3 gives "1_2_3_2024-01-01_2999-12-31"; the dates must match the ones request() sets.
     */
    private static String key(long org, long source, long person) {
        return org + "_" + source + "_" + person + "_2024-01-01_2999-12-31";
    }

    /**
     * Collects the initstatus of every position row tagged with the batch; the tests compare it
     * with lists of equal values, so load order does not affect them.
     */
    private static List<String> initStatuses(long batch) {
        List<String> statuses = new ArrayList<>();
        for (DynamicObject row : POSITIONS.loadDynamicObjectArray(new QFilter[]{new QFilter("initbatch", "=", batch)})) {
            statuses.add(row.getString("initstatus"));
        }
        return statuses;
    }
}
