/*
 * Calls the charge domain service directly, without the request rows of setChargePerson. The
 * results are read back through ChargeWorld and HRBaseServiceHelper. Each test uses its own
 * organisations and employees. The position test temporarily changes the "outerdeptchargeperson"
 * setting and puts the old value back in a finally block, so later tests see what was there
 * before.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.OFFICE_CHANGE;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charge;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charges;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.logs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IChargeService;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

/**
 * The domain service of charge persons (HRPIServiceFactory.chargeService): the data status
 * its writes give, how its log groups the records, and which positions it marks as leader
 * positions.
 */
class ChargeServiceTest {

    private final IChargeService service = HRPIServiceFactory.chargeService;

    @Test
    void theDataStatusFollowsTheDates() {
        long org = ChargeWorld.org(COMPANY);
        Employee open = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        Employee ended = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        // An open charge from 2024-01-01, and one that ended on 2020-12-31.
        DynamicObject openCharge = charge(open, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY);
        DynamicObject endedCharge = charge(ended, org, "2020-01-01", "2020-12-31", "0", MANUAL_ENTRY);

        // The service sets the status from the dates: the open record is "1" and the ended one
        // "2".
        service.addChargePerson(Arrays.asList(openCharge, endedCharge));
        assertEquals("1", charges(open.depemp)[0].getString("datastatus"));
        assertEquals("2", charges(ended.depemp)[0].getString("datastatus"));

        // an end before the start discards the record, any other end closes it
        openCharge.set("leffdt", ChargeWorld.day("2023-12-31"));
        endedCharge.set("leffdt", ChargeWorld.day("2020-06-30"));
        // The open record's new end, 2023-12-31, is before its start, 2024-01-01, so it is
        // discarded ("-2"). The ended record's new end, 2020-06-30, is after its 2020-01-01 start,
        // so it stays closed ("2").
        service.removeChargePerson(Arrays.asList(openCharge, endedCharge));
        assertEquals("-2", charges(open.depemp)[0].getString("datastatus"));
        assertEquals("2", charges(ended.depemp)[0].getString("datastatus"));
    }

    @Test
    void theLogGroupsByOrganisationAndDateOrByPersonAndOrganisation() {
        long org = ChargeWorld.org(COMPANY);
        Employee first = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        Employee second = employee(org, ChargeWorld.position(org, false), "1", "2020-01-01");
        DynamicObject firstCharge = charge(first, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY);
        DynamicObject secondCharge = charge(second, org, "2024-01-01", "2999-12-31", "0", MANUAL_ENTRY);
        service.addChargePerson(Arrays.asList(firstCharge, secondCharge));

        // The add log is one record for the organisation and date, listing both persons, with the
        // source taken from the parameter.
        service.writeChargeLog(new ChargePersonParam(Arrays.asList(firstCharge, secondCharge),
                ChangeSourceEnum.POSITION_CHANGE, false), "0");
        // The discard log is split by person and organisation into two logs with one person each.
        service.writeChargeLog(new ChargePersonParam(Arrays.asList(firstCharge, secondCharge),
                ChangeSourceEnum.POSITION_CHANGE, false, false), "3");
        // a modify ("2") is logged only with its modify result
        service.writeChargeLog(new ChargePersonParam(Arrays.asList(firstCharge),
                ChangeSourceEnum.POSITION_CHANGE, false), "2");

        DynamicObject[] logs = logs(org);
        // Three logs: one for the add, two for the discard, none for the modify.
        assertEquals(3, logs.length);
        assertEquals(2, logs[0].getDynamicObjectCollection("person").size());
        assertEquals(ChangeSourceEnum.POSITION_CHANGE.getId().longValue(), logs[0].getLong("changesource.id"));
        assertEquals(1, logs[1].getDynamicObjectCollection("person").size());
        assertEquals("3", logs[2].getString("operatetype"));

        // with request rows, each record's change source is the one of its row
        Map<String, Object> row = new HashMap<>();
        row.put("adminorg", org);
        row.put("depemp", second.depemp);
        row.put("changesource", OFFICE_CHANGE);
        // This constructor takes request rows in place of a source. The row is matched to the
        // record by adminorg and depemp, and it gives the log OFFICE_CHANGE.
        service.writeChargeLog(new ChargePersonParam(Arrays.asList(secondCharge), Collections.singletonList(row),
                false), "1");
        assertEquals(OFFICE_CHANGE, logs(org)[3].getLong("changesource.id"));
    }

    @Test
    void addedChargesLeadTheirPositionsRemovedOnesNoMore() {
        long org = ChargeWorld.org(COMPANY);
        long outerOrg = ChargeWorld.org(COMPANY);
        // Both positions belong to org, but the outer employee's charge is over outerOrg.
        long ownPosition = ChargeWorld.position(org, false);
        long outerPosition = ChargeWorld.position(org, false);
        Employee own = employee(org, ownPosition, "0", "2020-01-01");
        Employee outer = employee(org, outerPosition, "2", "2020-01-01");
        DynamicObject ownCharge = charge(own, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY);
        DynamicObject outerCharge = charge(outer, outerOrg, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY);

        // the charge of the person's own organisation leads it
        service.setPositionCharge(new ChargePersonParam(Arrays.asList(ownCharge), ChangeSourceEnum.MANUAL_ENTRY,
                true), "0");
        assertEquals("1", position(ownPosition).getString("isleader"));

        // a charge of another organisation leads that one, unless outer departments may not be led
        String setting = odcConfig("0");
        // The finally block restores the setting even when the assertion fails.
        try {
            service.setPositionCharge(new ChargePersonParam(Arrays.asList(outerCharge),
                    ChangeSourceEnum.MANUAL_ENTRY, true), "0");
            assertEquals("0", position(outerPosition).getString("isleader"));
        } finally {
            odcConfig(setting);
        }
        // With the setting restored, the same charge marks the position as a leader, with
        // leaderorg set to outerOrg, the charge's organisation, not org.
        service.setPositionCharge(new ChargePersonParam(Arrays.asList(outerCharge), ChangeSourceEnum.MANUAL_ENTRY,
                true), "0");
        assertEquals("1", position(outerPosition).getString("isleader"));
        assertEquals(outerOrg, position(outerPosition).getLong("leaderorg.id"));

        // only manual charges lead a position, while a removal unmarks whatever the source
        long officePosition = ChargeWorld.position(org, false);
        Employee byOffice = employee(org, officePosition, "0", "2020-01-01");
        // A charge from OFFICE_CHANGE does not mark the position.
        service.setPositionCharge(new ChargePersonParam(Arrays.asList(
                charge(byOffice, org, "2024-01-01", "2999-12-31", "1", OFFICE_CHANGE)),
                ChangeSourceEnum.OFFICE_CHANGE, true), "0");
        assertEquals("0", position(officePosition).getString("isleader"));
        // A removal ("1") unmarks ownPosition even though its source is OFFICE_CHANGE.
        ownCharge.set("leffdt", ChargeWorld.day("2024-06-30"));
        service.setPositionCharge(new ChargePersonParam(Arrays.asList(ownCharge), ChangeSourceEnum.OFFICE_CHANGE,
                true), "1");
        assertEquals("0", position(ownPosition).getString("isleader"));
    }

    private static DynamicObject position(long positionId) {
        return new HRBaseServiceHelper("hbpm_positionhr").loadSingle(positionId);
    }

    /**
     * Sets the organisation centre's "outerdeptchargeperson" setting (null removes it) and returns
     * the value it had.
     */
    private static String odcConfig(String value) {
        // The old rows are deleted before the new one is stored, so the number has at most one row
        // after this call.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_odcconfigparam");
        QFilter[] filter = {new QFilter("number", "=", "outerdeptchargeperson")};
        DynamicObject before = helper.queryOriginalOne("value", filter);
        helper.deleteByFilter(filter);
        if (value != null) {
            DynamicObject setting = helper.generateEmptyDynamicObject();
            setting.set("number", "outerdeptchargeperson");
            setting.set("value", value);
            helper.saveOne(setting);
        }
        // A missing setting comes back as null, and passing that null back on restore deletes the
        // row again.
        return before == null ? null : before.getString("value");
    }
}
