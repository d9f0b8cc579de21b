/*
 * Drives person-to-user synchronisation end to end against stored data. Each test builds fresh
 * persons with SyncPeople, whose numbers join a test prefix to a generated serial, so rows never
 * collide between tests. It then calls HRPIServiceFactory.operationService or syncService with
 * lists of LinkedHashMap items and reads back bos_user, hrpi_personuserrel and hrpi_synclog by
 * number or person id. The user and relation lookups go through SyncPeople.one, so every lookup
 * also requires that exactly one row matches. Tests that store configuration rows
 * (haos_odcconfigparam, hpfs_devconfig) delete them in finally blocks so that later syncs run
 * without them.
 */
package kd.hrmp.hrpi.business.domian.service.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.ISyncPersonToUserService;

/**
 * Persons synchronised to system users: through the operation service by sync type,
 * through the sync service's handlers for joiners, leavers, rehires and disabled persons
 * and through the sync of HR person changes by employee. Each writes bos_user,
 * hrpi_personuserrel and hrpi_synclog.
 */
class PersonUserSyncTest {

    @Test
    void joinersGetAUserWithTheirDataAndAnEnabledRelation() {
        // Two joiners are named two ways: ann by person id with a lower-case sync type, bob by
        // number and name with an upper-case one. Both are expected to join, and the log check
        // below compares the type without regard to case.
        SyncPeople ann = SyncPeople.inService("SYJ");
        SyncPeople bob = SyncPeople.inServiceAtHr("SYJ");

        Map<String, Object> result = HRPIServiceFactory.operationService.syncPersonToSysUer(Arrays.asList(
                item("personid", ann.person, "synctype", "join"),
                item("number", bob.number, "name", bob.name, "synctype", "JOIN")));

        // The whole result map is the assertion message, so a failure shows the service's own
        // per-row data.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        DynamicObject user = user(ann.number);
        assertEquals(ann.name, user.getString("name"));
        assertEquals(ann.phone, user.getString("phone"));
        assertEquals(ann.number + "@example.com", user.getString("email"));
        assertEquals("ID" + ann.number, user.getString("idcard"));
        // SyncPeople saves gender FEMALE (1020) on the person, and the user is expected to carry
        // it as "2".
        assertEquals("2", user.getString("gender"));
        assertEquals(TestData.date("1990-05-01"), user.getDate("birthday"));
        // ann's first post row is expected to take the admin org ORG_RD of her primary assignment.
        // bob, placed at POSITION_HR in ORG_HR, expects a different position title below.
        DynamicObject post = user.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(SyncPeople.ORG_RD, post.getLong("dpt_id"));
        assertEquals("Research engineer", post.getString("position"));
        assertEquals(2, user.getDynamicObjectCollection("contactentity").size(), "mobile phone and email");
        assertEquals("HR specialist", user(bob.number).getDynamicObjectCollection("entryentity").get(0).getString("position"));
        for (SyncPeople joiner : Arrays.asList(ann, bob)) {
            // The relation is found by person id, so this also requires that each person has
            // exactly one relation. It must tie together the new user and the employee, company
            // employment and master id that SyncPeople created.
            DynamicObject relation = relation(joiner.person);
            assertEquals(user(joiner.number).getLong("id"), relation.getLong("user_id"));
            assertEquals(joiner.employee, relation.getLong("employee_id"));
            assertEquals(joiner.cmpemp, relation.getLong("cmpemp_id"));
            assertEquals(joiner.mid, relation.getLong("mid"));
            assertEquals("1", relation.getString("enable"));
            // The number is unique to the run, so exactly one log row per joiner is expected, with
            // status "1".
            DynamicObject log = SyncPeople.one("hrpi_synclog", new QFilter("number", "=", joiner.number));
            assertEquals("1", log.getString("status"));
            assertTrue("join".equalsIgnoreCase(log.getString("synctype")));
        }
    }

    @Test
    void leaversAreLockedRehiresUnlockedAndDisabledPersonsTakenOutOfUse() {
        SyncPeople person = SyncPeople.inService("SYL");
        List<Map<String, Object>> rows = Collections.singletonList(item("personid", person.person));
        ISyncPersonToUserService sync = HRPIServiceFactory.syncService;
        // The join creates the user first. Its id is kept to prove at the end that the later
        // handlers change this same user rather than create another.
        assertSuccess(sync.handleJoinPerson(rows, "0", "join", new HashMap<>()));
        long user = relation(person.person).getLong("user_id");

        // Quit locks the user (isforbidden) and disables the relation. back_quit then reverses
        // both on the same rows.
        assertSuccess(sync.handleQuitPerson(rows, "0", "0", "quit", new HashMap<>()));
        assertTrue(user(person.number).getBoolean("isforbidden"));
        assertEquals("0", relation(person.person).getString("enable"));

        assertSuccess(sync.handleBackPerson(rows, "back_quit", new HashMap<>()));
        assertFalse(user(person.number).getBoolean("isforbidden"));
        assertEquals("1", relation(person.person).getString("enable"));

        // The personuserreldisable type, sent through the quit handler, disables the relation. The
        // following disble_bos_user call sets the user's enable to "0" and keeps the user's id
        // unchanged.
        assertSuccess(sync.handleQuitPerson(rows, "0", "0", "personuserreldisable", new HashMap<>()));
        assertEquals("0", relation(person.person).getString("enable"));
        assertSuccess(sync.handleDisEnablePerson("0", rows, "disble_bos_user", new HashMap<>()));
        assertEquals("0", user(person.number).getString("enable"));
        assertEquals(user, user(person.number).getLong("id"));

        // Disabling a user that is already disabled fails the call. The reason lands in the
        // caller's errors map, keyed by the person's number, so a map is kept here to read it.
        Map<String, String> errors = new HashMap<>();
        Map<String, Object> again = sync.handleDisEnablePerson("0", rows, "disble_bos_user", errors);
        assertEquals(Boolean.FALSE, again.get("success"));
        assertEquals("has the same user status.", errors.get(person.number));
    }

    @Test
    void refusedRowsFailAndAreLoggedWithoutAnyUser() {
        SyncPeople person = SyncPeople.inService("SYR");
        // unknown is a number that no person holds. It is built from a real number so that it
        // stays unique to the run.
        String unknown = "SYR-none-" + person.number;

        // One call mixes a row with no synctype and a row with the unsupported type "promote". The
        // call as a whole is expected to fail with "not support type".
        Map<String, Object> noType = HRPIServiceFactory.operationService.syncPersonToSysUer(Arrays.asList(
                item("number", unknown, "name", "Nobody"), item("personid", person.person, "synctype", "promote")));
        // An update for a person who never joined has no user to update, so it fails with the
        // person's number in its data.
        Map<String, Object> noUser = HRPIServiceFactory.operationService.syncPersonToSysUer(
                Collections.singletonList(item("personid", person.person, "synctype", "update")));

        assertEquals(Boolean.FALSE, noType.get("success"));
        assertEquals("not support type", noType.get("data"));
        // The row without a type is logged under its number with status "0", a trytime of 3 and an
        // rtparam that starts with the reason.
        DynamicObject refused = SyncPeople.one("hrpi_synclog", new QFilter("number", "=", unknown));
        assertEquals("0", refused.getString("status"));
        assertEquals(3, refused.getInt("trytime"), "a refused row is not retried");
        assertTrue(refused.getString("rtparam").startsWith("synctype is empty"), refused.getString("rtparam"));
        assertEquals(Boolean.FALSE, noUser.get("success"));
        assertTrue(String.valueOf(noUser.get("data")).contains(person.number), String.valueOf(noUser));
        // No bos_user row for the person shows that neither failing call created a user.
        assertEquals(0, SyncPeople.rows("bos_user", new QFilter("number", "=", person.number)).length);
        // An empty list is refused as a whole, with the reason under "message" rather than "data".
        assertEquals("params is empty.",
                HRPIServiceFactory.operationService.syncPersonToSysUer(new ArrayList<>()).get("message"));
    }

    @Test
    void aJoinerTakesOverTheUserOfTheSameNumberAndNameAndGetsItsSuperiorsUser() {
        SyncPeople boss = SyncPeople.inService("SYS");
        SyncPeople person = SyncPeople.inService("SYS");
        // own is a ready user with the person's number and name, enabled and not locked, stored
        // before the join.
        long own = SyncPeople.plain("bos_user", "number", person.number, "name", person.name, "enable", "1",
                "isforbidden", Boolean.FALSE);
        // A superior relation in effect from 2023-01-01 to 2999-12-31 names boss as the superior
        // of person, through boss's person, employee and assignment.
        SyncPeople.version("hrpi_empsuprel", "person", person.person, "employee", person.employee,
                "depemp", person.depemp, "reporttype", 1010L, "superior", boss.person,
                "superioremployee", boss.employee, "superiordepemp", boss.depemp,
                "startdate", TestData.date("2023-01-01"), "enddate", TestData.date("2999-12-31"), "businessstatus", "1");
        // boss joins first so that a user already exists for the superior when person joins.
        assertSuccess(HRPIServiceFactory.operationService.syncPersonToSysUer(
                Collections.singletonList(item("personid", boss.person, "synctype", "join"))));

        assertSuccess(HRPIServiceFactory.operationService.syncPersonToSysUer(
                Collections.singletonList(item("personid", person.person, "synctype", "join"))));

        // person's relation points to the existing user own instead of a new one. That user now
        // carries person's phone, so the join updated it.
        assertEquals(own, relation(person.person).getLong("user_id"));
        assertEquals(person.phone, user(person.number).getString("phone"));
        // The post's superior is the user created for boss.
        assertEquals(user(boss.number).getLong("id"),
                user(person.number).getDynamicObjectCollection("entryentity").get(0).getLong("superior_id"));
    }

    @Test
    void withPositionsKeptOnThePlatformOnlyPlatformPositionsAreSynchronised() {
        SyncPeople atHr = SyncPeople.inServiceAtHr("SYP");
        SyncPeople atRd = SyncPeople.inService("SYP");
        // params serves only to delete the config row in finally.
        HRBaseServiceHelper params = new HRBaseServiceHelper("haos_odcconfigparam");
        // Turns on isPositionSyncPlatform for this test by storing a config row with value "1".
        long param = SyncPeople.plain("haos_odcconfigparam", "number", "isPositionSyncPlatform", "value", "1");
        // The platform position POSITION_HR is created only when it is missing, so reruns do not
        // store it twice.
        if (SyncPeople.rows("bos_position", new QFilter("id", "=", SyncPeople.POSITION_HR)).length == 0) {
            DynamicObject position = new HRBaseServiceHelper("bos_position").generateEmptyDynamicObject();
            position.set("id", SyncPeople.POSITION_HR);
            position.set("number", "P-HR-01");
            new HRBaseServiceHelper("bos_position").saveOne(position);
        }
        try {
            Map<String, Object> result = HRPIServiceFactory.operationService.syncPersonToSysUer(Arrays.asList(
                    item("personid", atHr.person, "synctype", "join"), item("personid", atRd.person, "synctype", "join")));

            // With the setting on, atRd's row is refused, and its reason is keyed by number in
            // data. The call reports failure as a whole even though atHr synced.
            assertEquals(Boolean.FALSE, result.get("success"));
            assertEquals("position is not in platform.", ((Map<?, ?>) result.get("data")).get(atRd.number));
            assertEquals(0, SyncPeople.rows("bos_user", new QFilter("number", "=", atRd.number)).length);
            DynamicObject post = user(atHr.number).getDynamicObjectCollection("entryentity").get(0);
            // atHr's post refers to the platform position by its id.
            assertEquals(SyncPeople.POSITION_HR, post.getLong("post_id"));
            assertEquals("Engineer", post.getString("position"), "the job of the position");
        } finally {
            // Deleting by id removes only the row this test added.
            params.deleteByFilter(new QFilter[]{new QFilter("id", "=", param)});
        }
    }

    @Test
    void hrPersonChangesCreateUsersByEmployeePersonOrNumberAndLockLeavers() {
        // Three persons are each addressed by a different key: an employee id, the person id of a
        // leaver and a number.
        SyncPeople byEmployee = SyncPeople.inService("SYH");
        SyncPeople byPerson = SyncPeople.left("SYH");
        SyncPeople byNumber = SyncPeople.inService("SYH");

        // This sync takes camel-case keys (employeeId, personId), unlike the lower-case personid
        // of syncPersonToSysUer.
        Map<String, Object> result = HRPIServiceFactory.syncService.syncHRPersonToSysUser(Arrays.asList(
                item("employeeId", byEmployee.employee), item("personId", byPerson.person),
                item("number", byNumber.number)));

        assertSuccess(result);
        for (SyncPeople person : Arrays.asList(byEmployee, byPerson, byNumber)) {
            DynamicObject relation = relation(person.person);
            assertEquals(person.employee, relation.getLong("employee_id"));
            assertEquals(user(person.number).getLong("id"), relation.getLong("user_id"));
            // A first sync of a person who has no user logs synctype "add".
            assertEquals("add", SyncPeople.one("hrpi_synclog", new QFilter("number", "=", person.number)).getString("synctype"));
        }
        assertFalse(user(byEmployee.number).getBoolean("isforbidden"));
        assertTrue(user(byPerson.number).getBoolean("isforbidden"), "a leaver's new user is locked");

        // The second sync goes through operationService and repeats two of the three persons, so
        // their existing users are expected to be updated rather than added.
        assertSuccess(HRPIServiceFactory.operationService.syncHRPersonToSysUser(
                Arrays.asList(item("employeeId", byEmployee.employee), item("personId", byPerson.person))));
        // Exactly one update log is expected for byEmployee after the repeat.
        assertEquals(1, SyncPeople.rows("hrpi_synclog", new QFilter("number", "=", byEmployee.number),
                new QFilter("synctype", "=", "update")).length, "the second sync updates the user");
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(relation(byEmployee.person).getString("enable"),
                relation(byPerson.person).getString("enable")), "a leaver's relation is disabled on update");
    }

    @Test
    void aRehireKeepsTheFormerUserWhenTheOldUserMappingIsOn() {
        SyncPeople person = SyncPeople.inService("SYB");
        // The first sync creates the user for the original employee. Its id is the one the rehire
        // is expected to keep.
        assertSuccess(HRPIServiceFactory.syncService.syncHRPersonToSysUser(
                Collections.singletonList(item("employeeId", person.employee))));
        long formerUser = relation(person.person).getLong("user_id");
        long rehired = person.rehire();
        HRBaseServiceHelper config = new HRBaseServiceHelper("hpfs_devconfig");
        // hpfs_use_old_bos_user is stored only around the second sync and deleted in finally, so
        // the mapping is on for that call alone.
        long setting = SyncPeople.plain("hpfs_devconfig", "businesskey", "hpfs_use_old_bos_user", "businessvalue", "true");
        try {
            assertSuccess(HRPIServiceFactory.syncService.syncHRPersonToSysUser(
                    Collections.singletonList(item("employeeId", rehired))));
        } finally {
            config.deleteByFilter(new QFilter[]{new QFilter("id", "=", setting)});
        }

        // The relation is found by the rehired employee and still points to formerUser. The number
        // still has a single user.
        DynamicObject relation = SyncPeople.one("hrpi_personuserrel", new QFilter("employee", "=", rehired));
        assertEquals(formerUser, relation.getLong("user_id"));
        assertEquals(1, SyncPeople.rows("bos_user", new QFilter("number", "=", person.number)).length);
        // A freshly generated employee id matches no stored employee, so the call is refused with
        // this message.
        assertEquals("The request parameter is illegal, and valid employee data cannot be found",
                HRPIServiceFactory.syncService.syncHRPersonToSysUser(
                        Collections.singletonList(item("employeeId", SyncPeople.newId("hrpi_employee")))).get("message"));
    }

    @Test
    void aSyncNamingAnActionWithoutSettingsCreatesTheUser() {
        SyncPeople person = SyncPeople.inService("SYA");

        // actionId is a fresh id with no hpfs_chgaction row behind it. The sync is still expected
        // to create the user and the relation.
        assertSuccess(HRPIServiceFactory.syncService.syncHRPersonToSysUser(Collections.singletonList(
                item("employeeId", person.employee, "actionId", SyncPeople.newId("hpfs_chgaction")))));

        assertEquals(user(person.number).getLong("id"), relation(person.person).getLong("user_id"));
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values, so ("a", 1, "b", 2) gives
     * {a=1, b=2}. Keys must be Strings, and an odd count throws ArrayIndexOutOfBoundsException
     * when reading the last key's value.
     */
    private static Map<String, Object> item(Object... keyValues) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            item.put((String) keyValues[i], keyValues[i + 1]);
        }
        return item;
    }

    /**
     * The result map serves as the message, so a failing sync shows the service's reasons.
     */
    private static void assertSuccess(Map<String, Object> result) {
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
    }

    /**
     * Finds the user by number. SyncPeople.one throws IllegalStateException unless exactly one
     * user has that number.
     */
    private static DynamicObject user(String number) {
        return SyncPeople.one("bos_user", new QFilter("number", "=", number));
    }

    /**
     * Finds the person's relation by person id. As with user, anything other than exactly one row
     * throws.
     */
    private static DynamicObject relation(long person) {
        return SyncPeople.one("hrpi_personuserrel", new QFilter("person", "=", person));
    }
}
