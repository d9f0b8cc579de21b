/*
 * Covers addChargePerson, removeChargePerson, discardChargePerson, modifyChargePerson and
 * modifyChargePersonWithoutCheck on the directly created ChargeApplicationImpl. Each test builds
 * an organisation, positions, employees and charges through ChargeWorld. It then checks the stored
 * charge versions, the organisation's logs and, for add and remove, the positions' isleader flag.
 * The expected datastatus is "1" for an active charge, "2" for a removed one and "-2" for a
 * discarded or replaced version. The expected log operatetype is "0" for add, "1" for remove, "2"
 * for modify and "3" for discard.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charge;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charges;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.logs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

/**
 * A charge person added, removed, discarded and modified through the application
 * service that callers create directly.
 */
class ChargePersonMaintenanceTest {

    private final IChargeApplication application = new ChargeApplicationImpl();

    @Test
    void addRemoveAndDiscardWriteTheRecordsTheLogsAndTheLeaderPositions() {
        long org = ChargeWorld.org(COMPANY);
        long headPosition = ChargeWorld.position(org, false);
        long deputyPosition = ChargeWorld.position(org, false);
        Employee head = employee(org, headPosition, "0", "2020-01-01");
        Employee deputy = employee(org, deputyPosition, "1", "2020-01-01");
        DynamicObject headCharge = charge(head, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY);
        DynamicObject deputyCharge = charge(deputy, org, "2024-01-01", "2999-12-31", "0", MANUAL_ENTRY);

        // Both charges go in one call, so a single add log lists both assignments.
        application.addChargePerson(new ChargePersonParam(Arrays.asList(headCharge, deputyCharge),
                ChangeSourceEnum.MANUAL_ENTRY, true));

        assertEquals("1", charges(head.depemp)[0].getString("datastatus"));
        assertEquals("1", charges(deputy.depemp)[0].getString("datastatus"));
        DynamicObject addLog = logs(org)[0];
        assertEquals("0", addLog.getString("operatetype"));
        assertEquals(MANUAL_ENTRY, addLog.getLong("changesource.id"));
        // loggedDepemps sorts its ids, so the comparison does not depend on the order the log
        // stored them in.
        assertEquals(Arrays.asList(head.depemp, deputy.depemp), loggedDepemps(addLog));
        // only a manual charge held in the organisation or job assignment mode leads its position
        assertEquals("1", isLeader(headPosition));
        assertEquals("0", isLeader(deputyPosition));

        // The end date is set on the same object before removal, and the removal uses it as the
        // charge's last day.
        headCharge.set("leffdt", day("2024-06-30"));
        application.removeChargePerson(new ChargePersonParam(Arrays.asList(headCharge),
                ChangeSourceEnum.MANUAL_ENTRY, true));
        application.discardChargePerson(new ChargePersonParam(Arrays.asList(deputyCharge),
                ChangeSourceEnum.MANUAL_ENTRY, false));

        assertEquals("2", charges(head.depemp)[0].getString("datastatus"));
        assertEquals(day("2024-06-30"), charges(head.depemp)[0].getDate("leffdt"));
        // Discarding marks the deputy's record "-2" instead of ending it.
        assertEquals("-2", charges(deputy.depemp)[0].getString("datastatus"));
        DynamicObject[] logs = logs(org);
        assertEquals(3, logs.length);
        assertEquals("1", logs[1].getString("operatetype"));
        // The remove log carries the end date as its effdt.
        assertEquals(day("2024-06-30"), logs[1].getDate("effdt"));
        assertEquals("3", logs[2].getString("operatetype"));
        // Removing the head charge turns its position back to non-leader.
        assertEquals("0", isLeader(headPosition));
    }

    @Test
    void modifyReplacesTheRecordAndLogsEachChangedField() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        application.addChargePerson(new ChargePersonParam(Arrays.asList(
                charge(head, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY)), ChangeSourceEnum.MANUAL_ENTRY, false));
        DynamicObject changed = charges(head.depemp)[0];
        // Kept so the log entries can be checked to point back at this old version.
        long oldId = changed.getLong("id");
        changed.set("effdt", day("2024-02-01"));
        changed.set("ismain", "0");

        // A change source other than the one used to add is recorded on the modify log.
        application.modifyChargePerson(changed, ChangeSourceEnum.OFFICE_CHANGE);

        DynamicObject[] versions = charges(head.depemp);
        // Modify keeps the old version as "-2" and adds a new active version, instead of updating
        // in place.
        assertEquals(2, versions.length);
        assertEquals("-2", versions[0].getString("datastatus"));
        assertEquals(day("2024-01-01"), versions[0].getDate("effdt"));
        assertEquals("1", versions[1].getString("datastatus"));
        assertEquals(day("2024-02-01"), versions[1].getDate("effdt"));
        assertEquals("0", versions[1].getString("ismain"));
        DynamicObject log = logs(org)[1];
        assertEquals("2", log.getString("operatetype"));
        assertEquals(ChangeSourceEnum.OFFICE_CHANGE.getId().longValue(), log.getLong("changesource.id"));
        DynamicObject[] entries = new HRBaseServiceHelper("hrpi_chargelogentry").loadDynamicObjectArray(
                new QFilter[]{new QFilter("log", "=", log.getLong("id"))});
        // There are two entries, one per changed field (effdt and ismain), and each links the old
        // version to the new one.
        assertEquals(2, entries.length);
        for (DynamicObject entry : entries) {
            assertEquals(oldId, entry.getLong("beforecharge.id"));
            assertEquals(versions[1].getLong("id"), entry.getLong("aftercharge.id"));
        }
    }

    @Test
    void anUnchangedModifyWritesNothingUnlessTheCheckIsSkipped() {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        application.addChargePerson(new ChargePersonParam(Arrays.asList(
                charge(head, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY)), ChangeSourceEnum.MANUAL_ENTRY, false));
        DynamicObject same = charges(head.depemp)[0];
        // Only explain differs, and modify treats that as no change.
        same.set("explain", "only the explanation differs");

        application.modifyChargePerson(same, ChangeSourceEnum.MANUAL_ENTRY);
        assertEquals(1, charges(head.depemp).length);

        // Skipping the check writes a new version anyway, but no log: the only log is still the
        // add one.
        application.modifyChargePersonWithoutCheck(same);
        DynamicObject[] versions = charges(head.depemp);
        assertEquals(2, versions.length);
        assertEquals("-2", versions[0].getString("datastatus"));
        assertEquals("only the explanation differs", versions[1].getString("explain"));
        assertEquals(1, logs(org).length);
    }

    /**
     * Reads the depemp ids from the log's multi-valued person field and sorts them ascending.
     */
    private static List<Long> loggedDepemps(DynamicObject log) {
        List<Long> depemps = new ArrayList<>();
        for (DynamicObject person : log.getDynamicObjectCollection("person")) {
            depemps.add(person.getLong("fbasedataid_id"));
        }
        depemps.sort(null);
        return depemps;
    }

    /**
     * Returns the stored isleader value of the position, which the tests compare with "1" or "0".
     */
    private static String isLeader(long positionId) {
        return new HRBaseServiceHelper("hbpm_positionhr").loadSingle(positionId).getString("isleader");
    }
}
