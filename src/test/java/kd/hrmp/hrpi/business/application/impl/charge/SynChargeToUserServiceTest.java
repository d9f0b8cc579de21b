/*
 * Checks that syncing a stored charge record makes the charge person's system user in charge of
 * the organisation, and that ending and removing the record clears that flag. The test builds an
 * organisation and a leader employee through ChargeWorld, and stores or removes the charge through
 * the charge service before each sync call. The add is checked by polling the user's department
 * entries up to a deadline. The removal is checked once, right after the call returns.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charge;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.ISynChargeToUserService;
import kd.hrmp.hrpi.common.model.charge.SynChargeToUserModel;

/**
 * The charge of an organisation granted to and revoked from the system user of the charge
 * person. The batch form syncs on a thread pool, the single form on the caller's thread.
 */
class SynChargeToUserServiceTest {

    /**
     * Upper bound on polling for the add; once it passes, the assertion after the loop fails with
     * whatever state was reached.
     */
    private static final long WAIT_MILLIS = 10_000L;

    private final ISynChargeToUserService service = HRPIServiceFactory.synChargeToUserService;

    @Test
    void theUserIsInChargeOfTheOrganisationWhileTheChargeIsInEffect() throws InterruptedException {
        long org = ChargeWorld.org(COMPANY);
        Employee head = employee(org, ChargeWorld.position(org, true), "1", "2020-01-01");
        DynamicObject charge = charge(head, org, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY);
        List<DynamicObject> charges = Collections.singletonList(charge);
        HRPIServiceFactory.chargeService.addChargePerson(charges);

        service.addCharge(charges);

        // Polls every 50 ms. A null (no user or no entry yet) and FALSE both keep waiting; only
        // TRUE or the deadline ends the loop.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!Boolean.TRUE.equals(isInCharge(head, org)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
        }
        // Checked again after the loop, so a timeout fails here rather than passing silently.
        assertEquals(Boolean.TRUE, isInCharge(head, org));
        DynamicObject user = user(head);
        // Besides the department flag, the sync must link the person to the user in
        // hrpi_personuserrel.
        assertTrue(new HRBaseServiceHelper("hrpi_personuserrel").isExists(new QFilter[]{
                new QFilter("person", "=", head.person), new QFilter("user", "=", user.getLong("id"))}));

        // The end date is moved to 2024-06-30 on the same in-memory record before it is removed
        // and passed to the sync in a model.
        charge.set("leffdt", day("2024-06-30"));
        HRPIServiceFactory.chargeService.removeChargePerson(charges);
        SynChargeToUserModel model = new SynChargeToUserModel();
        model.setChargePersonList(charges);
        service.removeCharge(model);

        // No polling here: the removal must already show on the user when removeCharge returns.
        assertEquals(Boolean.FALSE, isInCharge(head, org));
    }

    private static DynamicObject user(Employee employee) {
        // Users are found by a number equal to the employee's number.
        return new HRBaseServiceHelper("bos_user").loadDynamicObject(new QFilter("number", "=", employee.number));
    }

    /**
     * Whether the employee's system user is in charge of the organisation; null while there is no
     * such user or assignment of it.
     */
    private static Boolean isInCharge(Employee employee, long org) {
        DynamicObject user = user(employee);
        if (user == null) {
            return null;
        }
        // The first entry whose department id equals the organisation decides the answer; later
        // entries are not looked at.
        for (DynamicObject assignment : user.getDynamicObjectCollection("entryentity")) {
            if (assignment.getLong("dpt.id") == org) {
                return assignment.getBoolean("isincharge");
            }
        }
        return null;
    }
}
