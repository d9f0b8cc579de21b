/*
 * Tests DepempUpgradeService, which numbers assignments (hrpi_depemp) and links them to their
 * labour relation record. The Employee fixture writes a person, an employee in service and a
 * personnel file in the company, and each assignment call adds a depemp with a matching position
 * relation. The upgrade helper runs the service with upgradeAll "false" and a comma list of
 * employee ids. assertNumber reads the current version of an assignment.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.COMPANY;
import static kd.hrmp.hrpi.business.task.TaskRows.current;
import static kd.hrmp.hrpi.business.task.TaskRows.rows;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static kd.hrmp.hrpi.business.task.TaskRows.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * The assignments of employees get their numbers (employee number and assign number, a
 * serial for a further primary assignment) and the labour relation record they fall in.
 */
class DepempUpgradeServiceTest {

    @Test
    void assignmentsOfTheListedEmployeesGetNumbersAndTheirLabourRelationRecord() {
        Employee ann = new Employee();
        // Ann's assignments, ordered by start: primary 2020, non-primary 2021, primary 2022, all
        // without numbers.
        long first = ann.assignment("1", "", "2020-01-01");
        long partTime = ann.assignment("0", "", "2021-01-01");
        long second = ann.assignment("1", "", "2022-01-01");
        long record = version("hrpi_laborrelrecord", "person", ann.person, "employee", ann.employee, "org", COMPANY,
                "startdate", "2019-06-01", "enddate", "2999-12-31", "businessstatus", "1");
        Employee bob = new Employee();
        long bobs = bob.assignment("1", "", "2023-01-01");

        // Expected numbering: the first primary gets assign 1, the non-primary assign 2, and the
        // later primary reuses assign 1 with serial 1, giving -1-1.
        upgrade(ann, bob);

        assertNumber(ann.number + "-1", "1", "", first);
        assertNumber(ann.number + "-2", "2", "", partTime);
        assertNumber(ann.number + "-1-1", "1", "1", second);
        assertNumber(bob.number + "-1", "1", "", bobs);
        // The earliest version carries the number too, not only the current one.
        assertEquals(ann.number + "-1", versions("hrpi_depemp", first).get(0).getString("number"));
        // The 2022 assignment falls inside the record that runs from 2019-06-01 to 2999-12-31, so
        // it is linked to that record.
        assertEquals(record, current("hrpi_depemp", second).getLong("laborrelrecord_id"));
        // The position relation of the assignment gets the same number as the assignment.
        assertEquals(ann.number + "-1-1", rows("hrpi_empposorgrel", new QFilter("depemp", "=", second))[0]
                .getString("number"));
    }

    @Test
    void givenNumbersStayAndTheNextAssignNumberFollowsThemOnlyForListedEmployees() {
        Employee cid = new Employee();
        // Already numbered -5, which must stay, and the next assign number must follow it.
        long numbered = cid.assignment("1", "5", "2020-01-01");
        long partTime = cid.assignment("0", "", "2021-01-01");
        Map<String, Object> noneListed = new HashMap<>();
        // upgradeAll is false and no employeeIds are given, so the run below must number nothing.
        noneListed.put("upgradeAll", "false");

        new DepempUpgradeService().execute(RequestContext.get(), noneListed);
        assertEquals("", current("hrpi_depemp", partTime).getString("number"), "not all and none listed: nothing");
        upgrade(cid);

        assertNumber(cid.number + "-5", "5", "", numbered);
        // The assign number after the highest existing one is 5 + 1 = 6.
        assertNumber(cid.number + "-6", "6", "", partTime);
    }

    private static void upgrade(Employee... employees) {
        StringBuilder ids = new StringBuilder();
        for (Employee employee : employees) {
            // Joins the ids with no leading comma, for example "7,9" for two employees.
            ids.append(ids.length() == 0 ? "" : ",").append(employee.employee);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("upgradeAll", "false");
        params.put("employeeIds", ids.toString());
        new DepempUpgradeService().execute(RequestContext.get(), params);
    }

    /**
     * Compares the number, assign number and serial of the current version; an empty string stands
     * for an unset serial.
     */
    private static void assertNumber(String number, String assignNo, String serialNo, long depemp) {
        assertEquals(number, current("hrpi_depemp", depemp).getString("number"));
        assertEquals(assignNo, current("hrpi_depemp", depemp).getString("assignno"));
        assertEquals(serialNo, current("hrpi_depemp", depemp).getString("serialno"));
    }

    /**
     * An employee in service with the person number as employee number and a personnel file in
     * the company.
     */
    private static final class Employee {

        final String number = unique("DU");

        final long person = version("hrpi_person", "number", number, "name", "Name " + number);

        /**
         * Marked as the latest record, with the person number reused as the employee number.
         */
        final long employee = version("hrpi_employee", "person", person, "empnumber", number,
                "laborrelstatus", TaskRows.IN_SERVICE, "startdate", "2020-01-01", "businessstatus", "1",
                "islatestrecord", Boolean.TRUE);

        Employee() {
            // Personnel file in COMPANY under the same number; its id is not kept.
            version("hspm_ermanfile", "person", person, "employee", employee, "org", COMPANY, "number", number,
                    "startdate", "2020-01-01", "businessstatus", "1");
        }

        /**
         * An assignment (primary "1" or not "0") with the assign number given ("" for none) from
         * the start day, with its position relation; returns the depemp id.
         */
        long assignment(String primary, String assignNo, String startDate) {
            // A given assign number 5 becomes <number>-5, and none leaves the number empty for the
            // service to fill.
            String number = assignNo.isEmpty() ? "" : this.number + "-" + assignNo;
            long depemp = version("hrpi_depemp", "person", person, "employee", employee, "isprimary", primary,
                    "number", number, "assignno", assignNo, "startdate", startDate, "enddate", "2999-12-31",
                    "businessstatus", "1");
            // The position relation mirrors the assignment's primary flag and number, so its
            // renumbering can be checked.
            version("hrpi_empposorgrel", "person", person, "employee", employee, "depemp", depemp,
                    "isprimary", primary, "number", number, "startdate", startDate, "businessstatus", "1");
            return depemp;
        }
    }
}
