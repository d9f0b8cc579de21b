/*
 * Drives setChargePersonByPosition with maps of "isleader", "positionId" and "effdt" built by
 * position, and reads the resulting charge rows of each assignment through ChargeWorld. The calls
 * run in order on one set of data. First two positions become leaders, then one is repeated and
 * the other stops, and then the stopped one leads again. Each step therefore checks what the
 * earlier steps left behind.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.POSITION_CHANGE;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charges;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;

/**
 * Charge persons that follow leader positions: the holders of a position that becomes a
 * leader position become main charge persons of its organisation, and those of a position that
 * stops being one stop.
 */
class ChargePersonByPositionTest {

    private final IChargeApplication application = new ChargeApplicationImpl();

    @Test
    void holdersOfLeaderPositionsBecomeMainChargePersonsAndStopWithThem() {
        long org = ChargeWorld.org(COMPANY);
        long headPosition = ChargeWorld.position(org, true);
        long deputyPosition = ChargeWorld.position(org, true);
        Employee head = employee(org, headPosition, "1", "2020-01-01");
        Employee lateHead = employee(org, headPosition, "1", "2023-03-15");
        Employee deputy = employee(org, deputyPosition, "1", "2020-01-01");

        // isleader is given once as the string "true" and once as Boolean.TRUE, and both are taken
        // as leading.
        application.setChargePersonByPosition(Arrays.asList(position("true", headPosition, "2023-01-01"),
                position(Boolean.TRUE, deputyPosition, "2023-01-01")));

        DynamicObject headCharge = charges(head.depemp)[0];
        assertEquals(org, headCharge.getLong("adminorg.id"));
        assertEquals(day("2023-01-01"), headCharge.getDate("effdt"));
        // A charge that comes from a leader position has the maximum end date while the position
        // keeps leading.
        assertEquals(HRBaseUtils.getMaxEndDate(), headCharge.getDate("leffdt"));
        assertEquals("1", headCharge.getString("ismain"));
        assertEquals("1", headCharge.getString("datastatus"));
        assertEquals(POSITION_CHANGE, headCharge.getLong("changesource.id"));
        // nobody is in charge before the assignment starts
        assertEquals(day("2023-03-15"), charges(lateHead.depemp)[0].getDate("effdt"));

        // Repeating the leader flag for the head position adds no second charge, and the "false"
        // flag ends the deputy's charge on its effective date.
        application.setChargePersonByPosition(Arrays.asList(position("true", headPosition, "2023-06-01"),
                position("false", deputyPosition, "2024-05-31")));

        assertEquals(1, charges(head.depemp).length);
        DynamicObject deputyCharge = charges(deputy.depemp)[0];
        // A datastatus of "2" marks the ended charge.
        assertEquals("2", deputyCharge.getString("datastatus"));
        assertEquals(day("2024-05-31"), deputyCharge.getDate("leffdt"));

        // a position that leads again starts a new charge where the last one ended
        application.setChargePersonByPosition(Collections.singletonList(position("true", deputyPosition,
                "2024-01-01")));
        // The new charge starts on 2024-05-31, where the old one ended, not on the requested
        // 2024-01-01.
        assertEquals(day("2024-05-31"), charges(deputy.depemp)[1].getDate("effdt"));
    }

    /**
     * Builds one service item; the effective date is converted with day.
     */
    private static Map<String, Object> position(Object isLeader, long positionId, String effdt) {
        Map<String, Object> position = new HashMap<>();
        position.put("isleader", isLeader);
        position.put("positionId", positionId);
        position.put("effdt", day(effdt));
        return position;
    }
}
