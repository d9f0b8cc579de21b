/*
 * Sends batches of request maps to setChargePerson and then reads the stored charge versions and
 * logs back through ChargeWorld to see what each operate type wrote. Each test builds its own
 * organisation under COMPANY and its own employees, so no test sees another's records. The result
 * map carries a numeric "code": 200 for an accepted batch, and 201 for a refused one, with the
 * reason under "ErrMsg". It also carries a "data" list, which for a discard holds the ids of the
 * discarded records.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.OFFICE_CHANGE;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charges;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.logs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;

/**
 * Charge persons set in a batch of request rows, each row handed to the strategy of its
 * operate type ("0" add, "1" remove, "2" modify, "3" discard).
 */
class ChargePersonStrategyTest {

    private final IChargeApplication application = new ChargeApplicationImpl();

    @Test
    void eachOperateTypeReachesItsStrategy() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        Employee deputy = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");

        // The first add row leaves ismain out, and the second sets it to "0", so the two rows show
        // the default and the override.
        Map<String, Object> result = application.setChargePerson(Arrays.asList(
                row("0", org, head, "effdt", day("2024-01-01"), "changesource", MANUAL_ENTRY, "explain", "appointed"),
                row("0", org, deputy, "effdt", day("2024-01-01"), "ismain", "0", "changesource", MANUAL_ENTRY)));

        assertEquals(200, result.get("code"));
        assertEquals(2, ((List<?>) result.get("data")).size());
        // The head's row gave neither ismain nor leffdt, and the stored record shows the defaults:
        // ismain "1" and the maximum end date. pernontsprop is taken from the employee.
        DynamicObject headCharge = charges(head.depemp)[0];
        assertEquals("1", headCharge.getString("ismain"));
        assertEquals(HRBaseUtils.getMaxEndDate(), headCharge.getDate("leffdt"));
        assertEquals(head.pernontsprop, headCharge.getLong("pernontsprop.id"));
        assertEquals("0", charges(deputy.depemp)[0].getString("ismain"));

        // A modify row names the record by its id and the assignment by chargeperson, with no
        // adminorg or person, and moves the start to 2024-02-01.
        Map<String, Object> modify = new HashMap<>();
        modify.put("operatetype", "2");
        modify.put("id", headCharge.getLong("id"));
        modify.put("chargeperson", head.depemp);
        modify.put("effdt", day("2024-02-01"));
        // A modify and a removal in one batch. The removal's effdt, 2024-06-30, becomes the
        // deputy's end date.
        application.setChargePerson(Arrays.asList(modify,
                row("1", org, deputy, "effdt", day("2024-06-30"), "changesource", OFFICE_CHANGE)));

        // The modify keeps the old version, discarded ("-2"), first in the list and stores a new
        // version starting 2024-02-01 second.
        DynamicObject[] headVersions = charges(head.depemp);
        assertEquals("-2", headVersions[0].getString("datastatus"));
        assertEquals(day("2024-02-01"), headVersions[1].getDate("effdt"));
        // A removal does not delete the record: it is closed with status "2" and ends on the
        // removal row's date.
        DynamicObject deputyCharge = charges(deputy.depemp)[0];
        assertEquals("2", deputyCharge.getString("datastatus"));
        assertEquals(day("2024-06-30"), deputyCharge.getDate("leffdt"));

        // A discard row with no dates acts on the head's version still in effect, the one the
        // modify created.
        result = application.setChargePerson(Collections.singletonList(row("3", org, head)));
        assertEquals(Collections.singletonList(headVersions[1].getLong("id")), result.get("data"));
        assertEquals("-2", charges(head.depemp)[1].getString("datastatus"));
        // The log kinds seen in order are add, removal and discard.
        DynamicObject[] logs = logs(org);
        assertEquals(Arrays.asList("0", "1", "3"), Arrays.asList(logs[0].getString("operatetype"),
                logs[1].getString("operatetype"), logs[2].getString("operatetype")));
        // The removal's log takes the change source of its row, OFFICE_CHANGE.
        assertEquals(OFFICE_CHANGE, logs[1].getLong("changesource.id"));
    }

    @Test
    void aRemovalWithoutDateOrWithAFutureDateIsRefused() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        // The head is charged from 2024-01-01 with no end.
        application.setChargePerson(Collections.singletonList(row("0", org, head, "effdt", day("2024-01-01"))));

        // A removal with no effdt is refused with code 201 ("生效日期不能为空").
        Map<String, Object> noDate = application.setChargePerson(Collections.singletonList(row("1", org, head)));
        // The removal is dated one day after today's midnight, which is later than the current
        // date, and is refused with code 201.
        Map<String, Object> tomorrow = application.setChargePerson(Collections.singletonList(
                row("1", org, head, "effdt", HRDateTimeUtils.addDay(HRDateTimeUtils.truncateDate(new Date()), 1L))));

        assertEquals(201, noDate.get("code"));
        assertEquals("生效日期不能为空", noDate.get("ErrMsg"));
        assertEquals(201, tomorrow.get("code"));
        assertEquals("失效日期不能晚于当前日期", tomorrow.get("ErrMsg"));
        // Neither refused batch touched the record: it is still in effect.
        assertEquals("1", charges(head.depemp)[0].getString("datastatus"));
    }

    @Test
    void anAddOverlappingARecordOfTheSameOrganisationAndAssignmentIsSkipped() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        // The existing record runs from 2024-01-01 to 2024-06-30.
        application.setChargePerson(Collections.singletonList(
                row("0", org, head, "effdt", day("2024-01-01"), "leffdt", day("2024-06-30"))));

        // An add from 2024-06-01 falls inside the existing span, so it is skipped without an error
        // and returns no data.
        Map<String, Object> overlapping = application.setChargePerson(Collections.singletonList(
                row("0", org, head, "effdt", day("2024-06-01"))));
        // An add from 2024-07-01 starts after 2024-06-30, so it is stored.
        Map<String, Object> after = application.setChargePerson(Collections.singletonList(
                row("0", org, head, "effdt", day("2024-07-01"))));

        assertEquals(Collections.emptyList(), overlapping.get("data"));
        assertEquals(1, ((List<?>) after.get("data")).size());
        // Two records in total: the first one and the July one.
        assertEquals(2, charges(head.depemp).length);
    }

    @Test
    void anAddOverlappingAnyOfSeveralRecordsIsSkipped() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        // Two existing records: January to March, and an open one from July.
        application.setChargePerson(Arrays.asList(
                row("0", org, head, "effdt", day("2024-01-01"), "leffdt", day("2024-03-31")),
                row("0", org, head, "effdt", day("2024-07-01"))));

        // The February row lies inside the first record and the September row inside the second.
        // Both are skipped, so each new row is checked against every existing record, not just the
        // latest.
        Map<String, Object> result = application.setChargePerson(Arrays.asList(
                row("0", org, head, "effdt", day("2024-02-01"), "leffdt", day("2024-02-28")),
                row("0", org, head, "effdt", day("2024-09-01"))));

        assertEquals(Collections.emptyList(), result.get("data"));
        assertEquals(2, charges(head.depemp).length);
    }

    @Test
    void aRemovalByEmployeeEndsEveryChargeAndADiscardMayKeepManualOnes() {
        long org = ChargeWorld.org(COMPANY);
        long otherOrg = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        Employee deputy = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        // The head is charged in two organisations, and the deputy by manual entry.
        application.setChargePerson(Arrays.asList(
                row("0", org, head, "effdt", day("2024-01-01")),
                row("0", otherOrg, head, "effdt", day("2024-01-01")),
                row("0", org, deputy, "effdt", day("2024-01-01"), "changesource", MANUAL_ENTRY)));

        // A removal keyed by employee alone, with no organisation or assignment, closes the head's
        // charges in both organisations on 2024-03-31.
        Map<String, Object> byEmployee = new HashMap<>();
        byEmployee.put("operatetype", "1");
        byEmployee.put("employee", head.employee);
        byEmployee.put("effdt", day("2024-03-31"));
        application.setChargePerson(Collections.singletonList(byEmployee));
        // isexcludemanual keeps the deputy's manual charge from being discarded, so nothing is
        // returned.
        Map<String, Object> result = application.setChargePerson(Collections.singletonList(
                row("3", org, deputy, "isexcludemanual", Boolean.TRUE)));

        for (DynamicObject charge : charges(head.depemp)) {
            assertEquals("2", charge.getString("datastatus"));
            assertEquals(day("2024-03-31"), charge.getDate("leffdt"));
        }
        assertEquals(Collections.emptyList(), result.get("data"));
        assertEquals("1", charges(deputy.depemp)[0].getString("datastatus"));
    }

    /**
     * A request row of the operate type for the employee over the organisation, with further
     * name/value pairs.
     */
    private static Map<String, Object> row(String operateType, long org, Employee employee, Object... nameValues) {
        Map<String, Object> row = new HashMap<>();
        row.put("operatetype", operateType);
        row.put("adminorg", org);
        row.put("depemp", employee.depemp);
        row.put("person", employee.person);
        // nameValues is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException. A
        // pair may override any default set above, adminorg for example.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.put((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }
}
