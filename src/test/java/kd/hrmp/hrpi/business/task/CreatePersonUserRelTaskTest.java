/*
 * Tests the task that links employees to existing system users of the same number through
 * hrpi_personuserrel. Each Employee fixture writes a person and one employee, in service or left.
 * The test creates bos_user rows for only two of them, runs the task with an empty parameter map,
 * and reads each person's relation back with a person filter.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.IN_SERVICE;
import static kd.hrmp.hrpi.business.task.TaskRows.LEFT;
import static kd.hrmp.hrpi.business.task.TaskRows.plain;
import static kd.hrmp.hrpi.business.task.TaskRows.rows;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Employees of existing system users, matched by number, get their person-user relation,
 * enabled while they are in service.
 */
class CreatePersonUserRelTaskTest {

    @Test
    void employeesGetARelationToTheUserOfTheirNumber() {
        Employee ann = new Employee(IN_SERVICE);
        Employee bob = new Employee(LEFT);
        Employee cid = new Employee(IN_SERVICE);
        long annUser = plain("bos_user", "number", ann.number, "name", "Ann", "enable", "1");
        long bobUser = plain("bos_user", "number", bob.number, "name", "Bob", "enable", "1");

        // The map names no employee, yet both Ann and Bob are expected to get relations.
        new CreatePersonUserRelTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject annRelation = relation(ann);
        assertEquals(annUser, annRelation.getLong("user_id"));
        assertEquals(ann.employee, annRelation.getLong("employee_id"));
        // mid comes from the employee and personindexid from the person; the fixture gives them
        // different values, so swapping them fails here.
        assertEquals(ann.mid, annRelation.getLong("mid"));
        assertEquals(ann.personIndex, annRelation.getLong("personindexid"));
        assertEquals("1", annRelation.getString("enable"));
        assertEquals(bobUser, relation(bob).getLong("user_id"));
        assertEquals("0", relation(bob).getString("enable"), "a relation of a leaver is disabled");
        // Cid is in service but has no bos_user of his number, so no relation row may exist.
        assertEquals(0, rows("hrpi_personuserrel", new QFilter("person", "=", cid.person)).length,
                "an employee without a user of that number gets none");
    }

    private static DynamicObject relation(Employee employee) {
        DynamicObject[] relations = rows("hrpi_personuserrel", new QFilter("person", "=", employee.person));
        // Exactly one relation per person; a duplicate from the task fails here.
        assertEquals(1, relations.length);
        return relations[0];
    }

    /**
     * A person with one employee of the labour relation status and no system user.
     */
    private static final class Employee {

        final String number = unique("PU");

        /**
         * Drops the two-letter prefix and parses the rest, so unique must return the prefix
         * followed by digits; for PU123 this gives 123.
         */
        final long personIndex = Long.parseLong(number.substring(2));

        final long person = version("hrpi_person", "number", number, "name", "Name " + number,
                "personindexid", personIndex);

        /**
         * One more than the person index (124 for PU123), so the two fields can be told apart in
         * the assertions.
         */
        final long mid = personIndex + 1;

        final long employee;

        /**
         * Field initializers run before this body, so person already exists when the employee is
         * written.
         */
        Employee(long laborRelStatus) {
            employee = version("hrpi_employee", "person", person, "empnumber", number, "mid", mid,
                    "laborrelstatus", laborRelStatus, "startdate", "2023-01-01", "businessstatus", "1");
        }
    }
}
