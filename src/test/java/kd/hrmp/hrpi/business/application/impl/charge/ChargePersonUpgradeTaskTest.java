/*
 * Runs ChargePersonUpgradeTask once over a fixture of main-charge work roles. It then checks the
 * charge records the task wrote and that the task disabled its own job and schedule. The fixture
 * is one role of an organisation with a current and an older version, plus three employees holding
 * that role over different spans. One of those employees already has charges in two organisations.
 * The task is run directly with the current RequestContext and an empty parameter map.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.OFFICE_CHANGE;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.POSITION_CHANGE;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charge;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charges;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.task.ChargePersonUpgradeTask;

/**
 * The upgrade task makes charge records of the holders of main charge work roles, once,
 * and then switches itself off.
 */
class ChargePersonUpgradeTaskTest {

    @Test
    void holdersOfMainChargeRolesBecomeChargePersonsAndTheTaskStops() {
        long org = ChargeWorld.org(COMPANY);
        long otherOrg = ChargeWorld.org(COMPANY);
        // All three holders share one position of the organisation.
        long position = ChargeWorld.position(org, true);
        Employee lead = employee(org, position, "1", "2020-01-01");
        Employee formerLead = employee(org, position, "1", "2020-01-01");
        Employee inCharge = employee(org, position, "1", "2020-01-01");
        // The role's current version, flagged as main person in charge and enabled.
        long role = ChargeWorld.version("hbpm_workroleshr", "number", "WR" + org, "name", "Head of " + org,
                "adminorg", org, "mainpeoincharge", Boolean.TRUE, "rolesourcetype", 1010L, "enable", "1").getLong("id");
        // An older, non-current version of the same role, tied to it through boid and starting
        // 2022-01-01.
        ChargeWorld.version("hbpm_workroleshr", "boid", role, "iscurrentversion", Boolean.FALSE,
                "bsed", day("2022-01-01"), "number", "WR" + org, "name", "Head of " + org, "adminorg", org,
                "mainpeoincharge", Boolean.TRUE, "rolesourcetype", 1010L, "enable", "1");
        // The lead holds the role from 2021-06-01, yet the charge starts on 2022-01-01, the start
        // of the role version. formerLead starts later, on 2022-03-01, and keeps that date.
        holds(lead, role, org, "2021-06-01", "2999-12-31");
        // A holding that ended on 2023-06-30 gives a closed charge with status "2" and source
        // OFFICE_CHANGE.
        holds(formerLead, role, org, "2022-03-01", "2023-06-30");
        holds(inCharge, role, org, "2021-01-01", "2999-12-31");
        // a person in charge of two organisations has two charges in effect
        HRPIServiceFactory.chargeService.addChargePerson(Arrays.asList(
                charge(inCharge, org, "2021-01-01", "2999-12-31", "1", MANUAL_ENTRY),
                charge(inCharge, otherOrg, "2021-01-01", "2999-12-31", "0", MANUAL_ENTRY)));

        new ChargePersonUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject leadCharge = charges(lead.depemp)[0];
        assertEquals(org, leadCharge.getLong("adminorg.id"));
        assertEquals(day("2022-01-01"), leadCharge.getDate("effdt"));
        assertEquals(HRBaseUtils.getMaxEndDate(), leadCharge.getDate("leffdt"));
        assertEquals("1", leadCharge.getString("datastatus"));
        // A holding still in effect gives source POSITION_CHANGE, and the charge is main ("1").
        assertEquals(POSITION_CHANGE, leadCharge.getLong("changesource.id"));
        assertEquals("1", leadCharge.getString("ismain"));
        assertEquals(lead.pernontsprop, leadCharge.getLong("pernontsprop.id"));
        DynamicObject formerCharge = charges(formerLead.depemp)[0];
        assertEquals(day("2022-03-01"), formerCharge.getDate("effdt"));
        assertEquals(day("2023-06-30"), formerCharge.getDate("leffdt"));
        assertEquals("2", formerCharge.getString("datastatus"));
        assertEquals(OFFICE_CHANGE, formerCharge.getLong("changesource.id"));
        assertEquals(2, charges(inCharge.depemp).length);
        // The job and the schedule are found by their number.
        assertFalse(enabled("sch_job", "3=6M+GVFQ6SE"));
        assertFalse(enabled("sch_schedule", "3=6QYD+016BL"));
    }

    /**
     * The employee holds the work role in the organisation from start to end: the relation's
     * current row and its version in effect.
     */
    private static void holds(Employee employee, long role, long org, String start, String end) {
        // The same pairs feed both rows, so the current row and its version differ only in boid
        // and iscurrentversion.
        Object[] relation = {"person", employee.person, "employee", employee.employee, "depemp", employee.depemp,
                "adminorg", org, "role", role, "mainpeoincharge", Boolean.TRUE, "businessstatus", "1",
                "startdate", day(start), "enddate", day(end), "bsed", day(start)};
        // The current row is stored first because its id becomes the boid of the version row.
        long boid = ChargeWorld.version("hrpi_personrolerel", relation).getLong("id");
        DynamicObject version = ChargeWorld.version("hrpi_personrolerel", relation);
        version.set("boid", boid);
        version.set("iscurrentversion", Boolean.FALSE);
        // The version row is saved again after its boid and non-current flag are set.
        new HRBaseServiceHelper("hrpi_personrolerel").saveOne(version);
    }

    private static boolean enabled(String entityNumber, String number) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalOne("enable",
                new QFilter[]{new QFilter("number", "=", number)}).getBoolean("enable");
    }
}
