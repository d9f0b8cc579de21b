/*
 * Drives the user sync API through its getInstance entry point. It waits for the background sync's
 * log rows and checks the users and person-user relations the sync left behind. It also checks the
 * id lookup by an arbitrary entity field. The sync call returns before its work is done, so
 * awaitLogs polls hrpi_synclog until a row exists for each person number or the time limit passes.
 */
package kd.hrmp.hrpi.business.personquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.openapi.ISyncSysUserService;

/**
 * The user sync API, reached by its registered name, hands the persons to the person-user
 * sync in the background, and finds ids by a field of any entity.
 */
class SyncSysUserTest {

    /**
     * Upper bound on polling for the background sync's log rows.
     */
    private static final long WAIT_MILLIS = 20_000L;

    @Test
    void personsAreSynchronisedToUsersInTheBackground() throws InterruptedException {
        People newcomer = People.inService("SSU");
        People known = People.inService("SSU");
        // The known person gets a user whose phone is then overwritten with a different value. The
        // sync is expected to restore it to the person's phone.
        long knownUser = known.user("2023-01-02 09:00:00");
        DynamicObject stale = one("bos_user", new QFilter("id", "=", knownUser));
        stale.set("phone", "10000000000");
        new HRBaseServiceHelper("bos_user").updateDataOne(stale);

        // Returns before the sync has run, so nothing is asserted until the logs appear.
        ISyncSysUserService.getInstance().syncSysUser(Arrays.asList(newcomer.person, known.person));

        DynamicObject[] logs = awaitLogs(newcomer.number, known.number);
        // Every log must carry the "openAPI" sync type and status "1". A failure shows the log's
        // error text.
        for (DynamicObject log : logs) {
            assertEquals("openAPI", log.getString("synctype"));
            assertEquals("1", log.getString("status"), log.getString("errorlog"));
        }
        // The newcomer had no user, so the sync must create one numbered like the person and link
        // it to both the person and the employee.
        DynamicObject created = one("bos_user", new QFilter("number", "=", newcomer.number));
        assertEquals(newcomer.name, created.getString("name"));
        assertEquals(newcomer.phone, created.getString("phone"));
        DynamicObject relation = one("hrpi_personuserrel", new QFilter("person", "=", newcomer.person));
        assertEquals(created.getLong("id"), relation.getLong("user_id"));
        assertEquals(newcomer.employee, relation.getLong("employee_id"));
        assertEquals(known.phone, one("bos_user", new QFilter("id", "=", knownUser)).getString("phone"));
    }

    @Test
    void idsAreFoundByAFieldOfAnyEntityFromCurrentVersionsOnly() {
        People renamed = People.inService("SSU");
        People other = People.inService("SSU");
        // Adds a later version of the person under the same number. Only current versions count,
        // so the person's id is expected once and not twice.
        People.version("hrpi_person", "boid", renamed.person, "number", renamed.number, "name", "Renamed",
                "bsed", TestData.date("2024-01-01"));

        // The unknown number matches nothing and adds no id, which leaves two ids for three
        // numbers.
        List<Long> personIds = ISyncSysUserService.getInstance().getPersonIdsByOts(
                Arrays.asList(renamed.number, other.number, "SSU-NONE"), "number", "hrpi_person");
        // Looking up hrpi_employee by empnumber with the person's number is expected to return
        // that person's employee id.
        List<Long> employeeIds = ISyncSysUserService.getInstance().getPersonIdsByOts(
                Collections.singletonList(renamed.number), "empnumber", "hrpi_employee");

        assertEquals(2, personIds.size());
        assertEquals(new HashSet<>(Arrays.asList(renamed.person, other.person)), new HashSet<>(personIds));
        assertEquals(Collections.singletonList(renamed.employee), employeeIds);
    }

    /**
     * The sync log rows of the numbers, once the background sync has written one for each.
     */
    private static DynamicObject[] awaitLogs(String... numbers) throws InterruptedException {
        // Sleeps 100 ms before each read and stops once the log count reaches the number count or
        // the deadline passes. With 20,000 ms that is at most about 200 reads. If time runs out,
        // the assertion below fails with the count it found.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        DynamicObject[] logs;
        do {
            Thread.sleep(100L);
            logs = new HRBaseServiceHelper("hrpi_synclog").loadDynamicObjectArray(
                    new QFilter[]{new QFilter("number", "in", Arrays.asList(numbers))});
        } while (logs.length < numbers.length && System.currentTimeMillis() < deadline);
        assertEquals(numbers.length, logs.length);
        return logs;
    }

    /**
     * Demands exactly one matching row and names the entity in the failure message.
     */
    private static DynamicObject one(String entityNumber, QFilter filter) {
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{filter});
        assertEquals(1, rows.length, entityNumber);
        return rows[0];
    }
}
