/*
 * Checks two ChargePersonHelper lookups over rows each test seeds itself: filtering charge persons
 * by where their assignment sits, and whether an organisation has a leader position. The results
 * depend only on these rows and the two organisation ids.
 */
package kd.hrmp.hrpi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Seeds;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Charge persons of an organisation are kept only when their assignment is in that organisation,
 * and an organisation has a main duty position when a leader position leads it.
 */
class ChargePersonHelperTest {

    private static final long LED_ORG = 7_186_000_000_001L;

    private static final long OTHER_ORG = 7_186_000_000_002L;

    @Test
    void onlyChargePersonsAssignedInTheirOwnOrganisationAreKept() {
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_depemp\": [{\"id\": 7186000000011, \"adminorg\": " + LED_ORG + "},"
                + " {\"id\": 7186000000012, \"adminorg\": " + OTHER_ORG + "}],"
                + "\"hrpi_chargeperson\": [{\"id\": 7186000000021, \"adminorg\": " + LED_ORG + ", \"chargeperson\": 7186000000011},"
                + " {\"id\": 7186000000022, \"adminorg\": " + LED_ORG + ", \"chargeperson\": 7186000000012},"
                + " {\"id\": 7186000000023, \"adminorg\": " + OTHER_ORG + ", \"chargeperson\": 7186000000012}]}",
                Feature.OrderedField));
        List<DynamicObject> chargePersons = Arrays.asList(new HRBaseServiceHelper("hrpi_chargeperson").loadDynamicObjectArray(
                new Object[]{7_186_000_000_021L, 7_186_000_000_022L, 7_186_000_000_023L}));

        // Row 021 pairs LED_ORG with an assignment in LED_ORG and row 023 pairs OTHER_ORG with one
        // in OTHER_ORG, so both stay. Row 022 names LED_ORG but its person is assigned in
        // OTHER_ORG, so it is dropped, and the rows that stay keep their input order.
        List<Long> kept = ChargePersonHelper.filterChargePersonList(chargePersons).stream()
                .map(chargePerson -> chargePerson.getLong("id")).collect(Collectors.toList());

        assertEquals(Arrays.asList(7_186_000_000_021L, 7_186_000_000_023L), kept);
    }

    @Test
    void anOrganisationHasAMainDutyPositionWhenALeaderPositionLeadsIt() {
        Seeds.load(JSON.parseObject("{\"hbpm_positionhr\": ["
                + "{\"id\": 7186000000031, \"number\": \"CPH-1\", \"name\": \"Head\", \"adminorg\": " + OTHER_ORG + ","
                + " \"isleader\": \"1\", \"leaderorg\": " + LED_ORG + "},"
                + " {\"id\": 7186000000032, \"number\": \"CPH-2\", \"name\": \"Clerk\", \"adminorg\": " + OTHER_ORG + ","
                + " \"isleader\": \"0\"}]}", Feature.OrderedField));

        // LED_ORG holds no position, yet it counts as having one because the leader position names
        // it as leaderorg. OTHER_ORG holds both positions but neither leads it, so the answer
        // there is false.
        assertTrue(ChargePersonHelper.getCurrentOrgMainDutyPosition(LED_ORG));
        assertFalse(ChargePersonHelper.getCurrentOrgMainDutyPosition(OTHER_ORG));
    }
}
