/*
 * Checks what the black list reads from the module's employee records: a lookup by employee ids
 * that gives one map per id, and lookups by card and by phone that find leavers only. The Leavers
 * world of one leaver and one stayer is built once and shared by both tests, which only read from
 * it.
 */
package kd.hrmp.hrpi.business.blacklist;

import static kd.hrmp.hrpi.business.Hires.JOB_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.blacklist.Leavers.IDENTITY_CARD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.BlackListEmpInfoService;
import kd.hrmp.hrpi.business.domian.service.impl.BlackListEmpInfoServiceImpl;

/**
 * What the black list learns of the module's leavers, by card, by phone and by employee,
 * over a world of one leaver and one employee still on the job.
 */
class BlackListEmpInfoServiceTest {

    /**
     * Built directly from the implementation class, not taken from the service factory.
     */
    private static final BlackListEmpInfoService SERVICE = new BlackListEmpInfoServiceImpl();

    private static Leavers world;

    @BeforeAll
    static void hireAndLeave() {
        world = new Leavers();
    }

    @Test
    void collectsALeaversRecordsWithTheQuitBill() {
        // The stayer's id plus one million is used as an id that has no employee row.
        long unknown = world.stayer.employee + 1_000_000L;
        Map<String, Object> infos = SERVICE.queryOutEmpInfoByEmpId(
                new ArrayList<>(Arrays.asList(world.leaver.employee, world.stayer.employee, unknown)));

        // Result keys are the employee ids as text, so String.valueOf is needed to look them up; a
        // Long key would not match.
        Map<?, ?> leaver = (Map<?, ?>) infos.get(String.valueOf(world.leaver.employee));
        assertEquals(world.leaver.name, leaver.get("name"));
        assertEquals(world.leaver.number, leaver.get("empnumber"));
        assertEquals(world.leaver.phone, leaver.get("phone"));
        // The e-mail is read from the quit bill, not from the person's own contact data.
        assertEquals(world.leaver.number + "@sample.example.com", leaver.get("email"), "the quit bill's e-mail");
        assertEquals(TestData.date("2024-06-30"), leaver.get("quitdate"));
        assertEquals(world.leaverCard, leaver.get("maincardnumber"));
        assertEquals(IDENTITY_CARD, leaver.get("maincardtype"));
        assertEquals(1020L, leaver.get("gender"));
        // a bill without a quit application: organisation, position and job of the last assignment
        assertEquals(ORG_RD, leaver.get("adminorg"));
        // Both organisation fields carry the same organisation of the last assignment.
        assertEquals(ORG_RD, leaver.get("adminororg"));
        assertEquals(POS_RD_ENGINEER, leaver.get("position"));
        assertEquals(JOB_ENGINEER, leaver.get("job"));

        Map<?, ?> stayer = (Map<?, ?>) infos.get(String.valueOf(world.stayer.employee));
        assertEquals(world.stayer.name, stayer.get("name"));
        // For an employee without a quit bill, the quit-date key is left out entirely rather than
        // set to null.
        assertFalse(stayer.containsKey("quitdate"), "no quit bill");
        // An id with no records still gets a key, mapped to null.
        assertTrue(infos.containsKey(String.valueOf(unknown)));
        assertNull(infos.get(String.valueOf(unknown)));
    }

    @Test
    void findsLeaversByCardAndPhoneButNotEmployeesOnTheJob() {
        List<Map<String, Object>> byCard = SERVICE.queryOutEmpInfoByCardInfo(IDENTITY_CARD, world.leaverCard);
        assertEquals(1, byCard.size());
        assertEquals(world.leaver.employee, byCard.get(0).get("employee"));
        // Card hits are marked "1" and phone hits "2".
        assertEquals("1", byCard.get(0).get("hittype"));
        assertEquals(world.leaverCard, byCard.get(0).get("cardnumber"));

        List<Map<String, Object>> byPhone = SERVICE.queryOutEmpInfoByPhone(world.leaver.phone);
        assertEquals(1, byPhone.size());
        assertEquals(world.leaver.name, byPhone.get(0).get("name"));
        assertEquals("2", byPhone.get(0).get("hittype"));

        // The stayer's card and phone match nothing, because these lookups cover leavers only.
        assertTrue(SERVICE.queryOutEmpInfoByCardInfo(IDENTITY_CARD, world.stayerCard).isEmpty());
        assertTrue(SERVICE.queryOutEmpInfoByPhone(world.stayer.phone).isEmpty());
        // A blank phone returns an empty list rather than matching stored phones.
        assertTrue(SERVICE.queryOutEmpInfoByPhone(" ").isEmpty());
    }
}
