/*
 * Tests the correction task for employees the init center imported as already left, running it on
 * one relation id at a time. Each test builds an Imported fixture: a person, then an employee,
 * relation, company employment and optional managing scope, each one version carrying the same
 * init-import fields. The correct method passes the relation id to the task, and the assertions
 * read back ordered versions and current rows through the TaskRows helpers. The second test checks
 * that a repeat run and an unnamed fixture leave the version counts unchanged.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.COMPANY;
import static kd.hrmp.hrpi.business.task.TaskRows.IN_SERVICE;
import static kd.hrmp.hrpi.business.task.TaskRows.LEFT;
import static kd.hrmp.hrpi.business.task.TaskRows.current;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static kd.hrmp.hrpi.business.task.TaskRows.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;

/**
 * Employees that the init center imported as left, in one version from their start, are
 * split into a version in service up to their end date and a version as left after it.
 */
class CorrectionInitQuitEmpDataTaskTest {

    /**
     * Expected labrelstatusprd of the relation's earlier version; the fixture never writes it, so
     * only the task can set it.
     */
    private static final long ONGOING = 1010L;

    /**
     * labrelstatusprd the relation is imported with, and still expected on its later version.
     */
    private static final long ENDED = 1020L;

    @Test
    void anEmployeeImportedAsLeftIsInServiceUntilItsEndAndLeftAfterIt() {
        // true adds a managing scope, which the check at the end of this test reads.
        Imported ann = new Imported(true);

        correct(ann);

        // Index 0 is the earlier version and 1 the later, as the bsed values 2020-01-01 and
        // 2023-07-01 below show.
        List<DynamicObject> employee = versions("hrpi_employee", ann.employee);
        assertEquals(2, employee.size());
        assertEquals(IN_SERVICE, employee.get(0).getLong("laborrelstatus_id"));
        assertEquals(TestData.date("2020-01-01"), employee.get(0).getDate("bsed"));
        // The fixture's enddate 2023-06-30 becomes the bsled of the in-service version, and that
        // version's enddate opens to 2999-12-31; the left version starts on 2023-07-01, the
        // imported sysenddate.
        assertEquals(TestData.date("2023-06-30"), employee.get(0).getDate("bsled"));
        assertEquals(TestData.date("2999-12-31"), employee.get(0).getDate("enddate"));
        assertEquals(LEFT, employee.get(1).getLong("laborrelstatus_id"));
        assertEquals(TestData.date("2023-07-01"), employee.get(1).getDate("bsed"));
        // The current version is the left one, so the current status keeps matching the import.
        assertEquals(LEFT, current("hrpi_employee", ann.employee).getLong("laborrelstatus_id"));
        List<DynamicObject> relation = versions("hrpi_empentrel", ann.empentrel);
        assertEquals(ONGOING, relation.get(0).getLong("labrelstatusprd_id"));
        assertEquals(ENDED, relation.get(1).getLong("labrelstatusprd_id"));
        // These rows keep their state in businessstatus: imported as "0", they must read "1" up to
        // the end date and "0" after it.
        assertInServiceUntilTheEnd("hrpi_cmpemp", ann.cmpemp);
        assertInServiceUntilTheEnd("hrpi_managingscope", ann.managingscope);
    }

    /**
     * Checks the two-version shape of an entity whose state is its businessstatus string; the
     * entity number labels any failure.
     */
    private static void assertInServiceUntilTheEnd(String entityNumber, long boid) {
        List<DynamicObject> scopes = versions(entityNumber, boid);
        assertEquals("1", scopes.get(0).getString("businessstatus"), entityNumber);
        assertEquals(TestData.date("2023-06-30"), scopes.get(0).getDate("bsled"), entityNumber);
        assertEquals("0", scopes.get(1).getString("businessstatus"), entityNumber);
    }

    @Test
    void onlyTheNamedRelationIsCorrectedAndOnlyOnce() {
        // Cid's relation is never passed to the task, so its employee must stay at one version.
        Imported bob = new Imported(false);
        Imported cid = new Imported(false);

        correct(bob);
        // A second run on the same relation must not split again: the counts stay at two.
        correct(bob);

        assertEquals(2, versions("hrpi_employee", bob.employee).size(), "a corrected employee is left alone");
        // Bob has no managing scope (its id is 0), and his company employment is split anyway.
        assertEquals(2, versions("hrpi_cmpemp", bob.cmpemp).size(), "without a managing scope too");
        assertEquals(1, versions("hrpi_employee", cid.employee).size());
    }

    private static void correct(Imported imported) {
        // The task reads the relation id as a string under "empentrel"; the map holds only that
        // entry and cannot be changed.
        new CorrectionInitQuitEmpDataTask().execute(RequestContext.get(),
                Collections.singletonMap("empentrel", String.valueOf(imported.empentrel)));
    }

    /**
     * An employee imported by the init center as left: in one version from 2020-01-01, ended on
     * 2023-06-30, with its relation, company employment and, if asked, managing scope.
     */
    private static final class Imported {

        /**
         * Ids returned by TaskRows.version, later passed as the boid to versions and current.
         */
        final long employee;

        final long empentrel;

        final long cmpemp;

        /**
         * 0L when the fixture was built without a managing scope.
         */
        final long managingscope;

        Imported(boolean withManagingScope) {
            // One generated number serves as the person number and as the employee number of the
            // employee and the relation.
            String number = unique("QE");
            // Name-value pairs shared by every imported row: source, batch, start, end, sysenddate
            // one day after the end, and bsed at the start.
            Object[] imported = {"initdatasource", "1", "initbatch", 59L, "startdate", "2020-01-01",
                "enddate", "2023-06-30", "sysenddate", "2023-07-01", "bsed", "2020-01-01"};
            long person = version("hrpi_person", "number", number, "name", "Name " + number, "bsed", "2020-01-01");
            // The employee is imported already as LEFT, in a single version from 2020-01-01.
            employee = version("hrpi_employee", with(imported, "person", person, "empnumber", number,
                    "laborrelstatus", LEFT, "businessstatus", "1"));
            empentrel = version("hrpi_empentrel", with(imported, "person", person, "employee", employee,
                    "empnumber", number, "laborrelstatus", LEFT, "labrelstatusprd", ENDED, "businessstatus", "1"));
            // Company employment is imported with businessstatus "0", the state the test expects
            // only after the end date.
            cmpemp = version("hrpi_cmpemp", with(imported, "person", person, "employee", employee,
                    "company", COMPANY, "businessstatus", "0"));
            managingscope = withManagingScope ? version("hrpi_managingscope", with(imported, "person", person,
                    "employee", employee, "cmpemp", cmpemp, "businessstatus", "0")) : 0L;
        }

        /**
         * Concatenates the pairs, common ones first; for the employee, 12 shared elements plus 8
         * own give a 20-element array. A name given in both parts appears twice.
         */
        private static Object[] with(Object[] common, Object... nameValues) {
            Object[] all = new Object[common.length + nameValues.length];
            System.arraycopy(common, 0, all, 0, common.length);
            System.arraycopy(nameValues, 0, all, common.length, nameValues.length);
            return all;
        }
    }
}
