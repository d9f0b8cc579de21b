/*
 * Tests the scheduled tasks that sync persons to system users. Persons are created through
 * Hires.hired and looked up by number (bos_user) or by person (hrpi_personuserrel), with exactly
 * one row expected each time. The sync helper turns name-value strings into the task's parameter
 * map. SyncPersonToUserTask is driven by number, personid, synctype, refreshall and batchcount,
 * and it resends failed hrpi_synclog rows. SyncPersonToUserForPositionTask fills user positions
 * only while a haos_odcconfigparam row isPositionSyncPlatform is "1"; the tests add that row and
 * delete it in a finally block so later tests never see it.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.Hires.hired;
import static kd.hrmp.hrpi.business.Hires.leave;
import static kd.hrmp.hrpi.business.task.TaskRows.ORG_HR;
import static kd.hrmp.hrpi.business.task.TaskRows.ORG_RD;
import static kd.hrmp.hrpi.business.task.TaskRows.POSITION_HR;
import static kd.hrmp.hrpi.business.task.TaskRows.POSITION_RD;
import static kd.hrmp.hrpi.business.task.TaskRows.enabled;
import static kd.hrmp.hrpi.business.task.TaskRows.plain;
import static kd.hrmp.hrpi.business.task.TaskRows.rows;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires.Hire;

/**
 * Persons synchronised to system users by the scheduled tasks: named ones, every
 * person in service page by page, failed syncs retried, and the organisation and position of the
 * users of persons in service.
 */
class PersonUserSyncTasksTest {

    @Test
    void personsNamedByNumberOrIdBecomeUsersButOneStillInServiceIsNotSyncedAsLeaving() {
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_RD, POSITION_RD);
        Hire bob = hired("Bob Sync", "2023-01-01", ORG_RD, POSITION_RD);
        Hire cid = hired("Cid Sync", "2023-01-01", ORG_HR, POSITION_HR);

        // One run names Ann by number and Bob and Cid by a comma list of person ids.
        sync(new SyncPersonToUserTask(), "number", ann.number, "synctype", "join",
                "personid", bob.person + "," + cid.person, "refreshall", "0");
        // A quit sync for Bob, who is still in service; the expectation below is that it changes
        // nothing.
        sync(new SyncPersonToUserTask(), "number", bob.number, "synctype", "quit", "refreshall", "0");

        for (Hire hire : new Hire[]{ann, bob, cid}) {
            assertEquals(user(hire).getLong("id"), relation(hire).getLong("user_id"));
        }
        assertEquals("1", relation(bob).getString("enable"), "not synced as leaving while in service");
        // Cid was hired into POSITION_HR, and the first entry of his user carries that position's
        // text.
        assertEquals("HR specialist", user(cid).getDynamicObjectCollection("entryentity").get(0).getString("position"));
    }

    @Test
    void scheduledRunsSyncEveryPersonInServicePageByPageAndRetryFailedSyncs() {
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_RD, POSITION_RD);
        Hire bob = hired("Bob Sync", "2023-01-01", ORG_RD, POSITION_RD);
        // refreshall "1" with pages of one person: both hires must be reached, so the run goes on
        // past the first page.
        sync(new SyncPersonToUserTask(), "batchcount", "1", "refreshall", "1");
        for (Hire hire : new Hire[]{ann, bob}) {
            assertEquals(user(hire).getLong("id"), relation(hire).getLong("user_id"), hire.number);
        }
        Hire cid = hired("Cid Sync", "2023-01-01", ORG_RD, POSITION_RD);
        Map<String, Object> failed = new HashMap<>();
        failed.put("personid", cid.person);
        failed.put("synctype", "join");
        // A failed log for Cid, written as the sync service would: status "0", one try, and a JSON
        // param naming the person and the sync type.
        long log = plain("hrpi_synclog", "number", cid.number, "name", cid.name, "synctype", "join",
                "param", JSON.toJSONString(failed), "status", "0", "trytime", 1);
        Hire dan = hired("Dan Sync", "2023-01-01", ORG_RD, POSITION_RD);

        // This run has no refreshall, yet both Cid, named only by the failed log, and Dan, named
        // by nothing, are expected to be synced.
        sync(new SyncPersonToUserTask(), "batchcount", "1");

        for (Hire hire : new Hire[]{cid, dan}) {
            assertEquals(user(hire).getLong("id"), relation(hire).getLong("user_id"), hire.number);
        }
        DynamicObject retried = new HRBaseServiceHelper("hrpi_synclog").loadSingle(log);
        assertEquals("1", retried.getString("status"));
        // The retry closes the log (status "1") and raises trytime from 1 to 2.
        assertEquals(2, retried.getInt("trytime"));
    }

    @Test
    void usersOfPersonsInServiceTakeTheirPlatformPositionsAndTheTaskStops() {
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_HR, POSITION_HR);
        Hire bob = hired("Bob Sync", "2023-01-01", ORG_HR, POSITION_HR);
        // Creates the platform position only if missing, so the id is not written twice.
        if (rows("bos_position", new QFilter("id", "=", POSITION_HR)).length == 0) {
            DynamicObject position = new HRBaseServiceHelper("bos_position").generateEmptyDynamicObject();
            position.set("id", POSITION_HR);
            position.set("number", "P-HR-01");
            new HRBaseServiceHelper("bos_position").saveOne(position);
        }
        sync(new SyncPersonToUserTask(), "personid", ann.person + "," + bob.person, "synctype", "join",
                "refreshall", "0");
        for (Hire hire : new Hire[]{ann, bob}) {
            DynamicObject user = user(hire);
            // Clears the user's position entries, so only the position task can refill them.
            user.getDynamicObjectCollection("entryentity").clear();
            new HRBaseServiceHelper("bos_user").saveOne(user);
        }
        HRBaseServiceHelper params = new HRBaseServiceHelper("haos_odcconfigparam");
        long param = plain("haos_odcconfigparam", "number", "isPositionSyncPlatform", "value", "1");
        try {
            sync(new SyncPersonToUserForPositionTask(), "batchcount", "1");
        } finally {
            // Removes the config row even if the task throws.
            params.deleteByFilter(new QFilter[]{new QFilter("id", "=", param)});
        }

        for (Hire hire : new Hire[]{ann, bob}) {
            DynamicObject post = user(hire).getDynamicObjectCollection("entryentity").get(0);
            assertEquals(ORG_HR, post.getLong("dpt_id"));
            assertEquals(POSITION_HR, post.getLong("post_id"));
        }
        // The position task disables its schedule row when done.
        assertFalse(enabled("sch_schedule", "457Q3AAI723C"));
    }

    @Test
    void leaversNamedByIdAreSyncedAsLeaving() {
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_RD, POSITION_RD);
        sync(new SyncPersonToUserTask(), "personid", String.valueOf(ann.person), "synctype", "join",
                "refreshall", "0");
        // Ann leaves on 2023-06-30, so the quit sync below now applies, unlike Bob's earlier.
        leave(ann, "2023-06-30");

        sync(new SyncPersonToUserTask(), "personid", String.valueOf(ann.person), "synctype", "quit",
                "refreshall", "0");

        assertEquals("0", relation(ann).getString("enable"));
    }

    @Test
    void twoFailedSyncsOfOnePersonAreRetriedAsTheNewestAndBothClosed() {
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_RD, POSITION_RD);
        sync(new SyncPersonToUserTask(), "personid", String.valueOf(ann.person), "synctype", "join",
                "refreshall", "0");
        // Two failed logs for Ann: a disable now and a join one minute (60000 ms) later, so the
        // join is the newest.
        long older = failedLog(ann, "disable", new Date());
        long newest = failedLog(ann, "join", new Date(System.currentTimeMillis() + 60000L));

        sync(new SyncPersonToUserTask(), "batchcount", "1");

        // Only the newest log is resent: the join keeps the relation enabled, and the older
        // disable is closed without being applied.
        assertEquals("1", relation(ann).getString("enable"), "the newest sync, join, is the one resent");
        for (long log : new long[]{older, newest}) {
            assertEquals("1", new HRBaseServiceHelper("hrpi_synclog").loadSingle(log).getString("status"));
        }
    }

    @Test
    void aBatchCountOfZeroTakesTheWholeBatch() {
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_RD, POSITION_RD);

        // batchcount "0" must still reach Ann rather than take an empty page.
        sync(new SyncPersonToUserTask(), "batchcount", "0", "refreshall", "1");

        assertEquals(user(ann).getLong("id"), relation(ann).getLong("user_id"));
    }

    @Test
    void thePositionTaskGoesOnPastAnAssignmentWithoutPersonAndTakesABatchCountOfZero() {
        // A position relation with no person or employee; the position task must skip it and still
        // fill Ann's position.
        version("hrpi_empposorgrel", "apositiontype", "1", "adminorg", ORG_HR, "startdate", "2023-01-01",
                "businessstatus", "1");
        Hire ann = hired("Ann Sync", "2023-01-01", ORG_HR, POSITION_HR);
        if (rows("bos_position", new QFilter("id", "=", POSITION_HR)).length == 0) {
            plain("bos_position", "id", POSITION_HR, "number", "P-HR-01");
        }
        long param = plain("haos_odcconfigparam", "number", "isPositionSyncPlatform", "value", "1");
        try {
            // The same scenario runs for batch count 1 and then 0, re-syncing and clearing the
            // entries each time, with the count as the failure label.
            for (String batchCount : new String[]{"1", "0"}) {
                sync(new SyncPersonToUserTask(), "personid", String.valueOf(ann.person), "synctype", "join",
                        "refreshall", "0");
                DynamicObject user = user(ann);
                user.getDynamicObjectCollection("entryentity").clear();
                new HRBaseServiceHelper("bos_user").saveOne(user);

                sync(new SyncPersonToUserForPositionTask(), "batchcount", batchCount);

                assertEquals(POSITION_HR, user(ann).getDynamicObjectCollection("entryentity").get(0)
                        .getLong("post_id"), batchCount);
            }
        } finally {
            new HRBaseServiceHelper("haos_odcconfigparam").deleteByFilter(new QFilter[]{new QFilter("id", "=", param)});
        }
    }

    /**
     * A failed sync log of the hire's person of the sync type, as the sync service writes it.
     */
    private static long failedLog(Hire hire, String syncType, Date createTime) {
        // The param keys match what the sync service stores, serialised to JSON below.
        Map<String, Object> param = new HashMap<>();
        param.put("number", hire.number);
        param.put("name", hire.name);
        param.put("personid", hire.person);
        param.put("synctype", syncType);
        return plain("hrpi_synclog", "number", hire.number, "name", hire.name, "synctype", syncType,
                "param", JSON.toJSONString(param), "status", "0", "trytime", 1, "createtime", createTime);
    }

    private static void sync(AbstractTask task, String... nameValues) {
        Map<String, Object> params = new HashMap<>();
        // Reads alternating names and values; an odd count throws at nameValues[i + 1].
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        task.execute(RequestContext.get(), params);
    }

    /**
     * Exactly one user per hire number, or the assertion fails with that number.
     */
    private static DynamicObject user(Hire hire) {
        DynamicObject[] users = rows("bos_user", new QFilter("number", "=", hire.number));
        assertEquals(1, users.length, hire.number);
        return users[0];
    }

    private static DynamicObject relation(Hire hire) {
        // Exactly one relation per person, so a duplicate made by the sync fails here.
        DynamicObject[] relations = rows("hrpi_personuserrel", new QFilter("person", "=", hire.person));
        assertEquals(1, relations.length, hire.number);
        return relations[0];
    }
}
