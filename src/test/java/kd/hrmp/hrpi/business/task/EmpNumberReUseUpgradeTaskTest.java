/*
 * Tests the task that removes the "-R" suffix from reused employee numbers. The fixture covers a
 * person with a former employee under -R1 and a current one under the plain number, a person whose
 * own number also carries -R2, and a -R1 employee that is not named. It also registers two
 * interface rows in hrpi_numberreuseinf. The task runs with a comma list of base numbers. The test
 * then checks the numbers of each entity, what NumberReuseAdapter was sent, the call result log,
 * and that the task's schedule row is disabled.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.COMPANY;
import static kd.hrmp.hrpi.business.task.TaskRows.IN_SERVICE;
import static kd.hrmp.hrpi.business.task.TaskRows.LEFT;
import static kd.hrmp.hrpi.business.task.TaskRows.current;
import static kd.hrmp.hrpi.business.task.TaskRows.enabled;
import static kd.hrmp.hrpi.business.task.TaskRows.plain;
import static kd.hrmp.hrpi.business.task.TaskRows.rows;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Reused employee numbers lose their "-R" suffix on the employees, relations, persons and
 * personnel files named, the registered interfaces of other applications are told the old and
 * new numbers, and the task switches its schedule off.
 */
class EmpNumberReUseUpgradeTaskTest {

    @Test
    void reusedNumbersLoseTheirSuffixAndTheRegisteredInterfacesAreTold() {
        String rehired = unique("NR");
        long person = version("hrpi_person", "number", rehired, "name", "Rehired");
        // A freshly generated id serves as mid; the current employee below reuses it, so both
        // employees of the person share one mid.
        Employee former = new Employee(person, rehired + "-R1", LEFT, ORM.create().genLongId("hrpi_employee"));
        Employee now = new Employee(person, rehired, IN_SERVICE, former.mid);
        String single = unique("NR");
        // Here the person number also carries the suffix, so its removal from the person is
        // checked too.
        Employee alone = new Employee(version("hrpi_person", "number", single + "-R2", "name", "Alone"),
                single + "-R2", LEFT, ORM.create().genLongId("hrpi_employee"));
        String other = unique("NR");
        Employee notNamed = new Employee(version("hrpi_person", "number", other + "-R1", "name", "Other"),
                other + "-R1", LEFT, ORM.create().genLongId("hrpi_employee"));
        // Interface row whose service and method point at NumberReuseAdapter.renumber, which
        // records the map it receives.
        long told = plain("hrpi_numberreuseinf", "cloudid", "hr", "appid", "hrpitest",
                "servicename", "INumberReuseAdapter", "methodname", "renumber");
        // Second interface row that, as the message below states, does not answer.
        long unanswered = plain("hrpi_numberreuseinf", "cloudid", "hr", "appid", "hrpitest",
                "servicename", "INotAnswered", "methodname", "renumber");

        // Base numbers without suffix; other is not listed, so its -R1 must stay.
        new EmpNumberReUseUpgradeTask().execute(RequestContext.get(),
                Collections.singletonMap("empNumber", rehired + "," + single));

        assertEquals(rehired, current("hrpi_employee", former.employee).getString("empnumber"));
        assertEquals(rehired, current("hrpi_employee", now.employee).getString("empnumber"));
        assertEquals(single, current("hrpi_employee", alone.employee).getString("empnumber"));
        DynamicObject relation = current("hrpi_empentrel", alone.empentrel);
        assertEquals(single, relation.getString("empnumber"));
        // oldempnumber is rewritten along with empnumber, not left at the suffixed value.
        assertEquals(single, relation.getString("oldempnumber"));
        assertEquals(single, current("hrpi_person", alone.person).getString("number"));
        assertEquals(single, current("hspm_ermanfile", alone.file).getString("number"));
        // The assignment was numbered <number>-R2-1, so only its new prefix is checked.
        assertTrue(current("hrpi_depemp", alone.depemp).getString("number").startsWith(single + "-"));
        assertEquals(other + "-R1", current("hrpi_employee", notNamed.employee).getString("empnumber"));
        // The last renumber call received a "data" list of old/new maps; contains compares them
        // with map equality, so their order does not matter.
        List<?> toldNumbers = (List<?>) NumberReuseAdapter.lastParam().get("data");
        assertTrue(toldNumbers.contains(change(rehired + "-R1", rehired)), String.valueOf(toldNumbers));
        assertTrue(toldNumbers.contains(change(single + "-R2", single)), String.valueOf(toldNumbers));
        // The result log is found by the old number inside its stored parameter text.
        DynamicObject[] results = rows("hrpi_callinfresult", new QFilter("infparam", "like", "%" + single + "-R2%"));
        assertEquals(1, results.length);
        assertEquals("0", results[0].getString("operationresult"), "an interface that does not answer fails the run");
        List<Long> listed = new ArrayList<>();
        // inflist is a collection whose rows hold the interface id in fbasedataid_id; both
        // interfaces must be listed.
        results[0].getDynamicObjectCollection("inflist").forEach(row -> listed.add(row.getLong("fbasedataid_id")));
        assertTrue(listed.containsAll(Arrays.asList(told, unanswered)), String.valueOf(listed));
        assertFalse(enabled("sch_schedule", "3RA9EIV65GHK"));
    }

    private static Map<String, String> change(String oldNumber, String newNumber) {
        // Key names must match exactly what the task sends, or the map equality above fails.
        Map<String, String> change = new HashMap<>();
        change.put("oriNumber", oldNumber);
        change.put("newNumber", newNumber);
        return change;
    }

    /**
     * An employee of the person with its relation, personnel file and primary assignment, all
     * under the number.
     */
    private static final class Employee {

        final long person;

        final long mid;

        final long employee;

        final long empentrel;

        final long file;

        final long depemp;

        /**
         * All four rows share the given number, and the primary assignment is numbered <number>-1
         * with assign 1.
         */
        Employee(long person, String number, long laborRelStatus, long mid) {
            this.person = person;
            this.mid = mid;
            employee = version("hrpi_employee", "person", person, "empnumber", number, "mid", this.mid,
                    "laborrelstatus", laborRelStatus, "startdate", "2020-01-01", "businessstatus", "1");
            empentrel = version("hrpi_empentrel", "person", person, "employee", employee, "empnumber", number,
                    "oldempnumber", number, "laborrelstatus", laborRelStatus, "startdate", "2020-01-01");
            file = version("hspm_ermanfile", "person", person, "employee", employee, "org", COMPANY,
                    "number", number, "startdate", "2020-01-01", "businessstatus", "1");
            depemp = version("hrpi_depemp", "person", person, "employee", employee, "isprimary", "1",
                    "number", number + "-1", "assignno", "1", "startdate", "2020-01-01", "businessstatus", "1");
        }
    }
}
