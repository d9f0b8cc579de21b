/*
 * Exercises the lookups of HRPISyncRepository against one PersonWorld saved once for the class.
 * Setup registers hrpi_pernontsprop and hrpi_empentrel in hrpi_personentityconf. It also adds a
 * service-length row with a social work age of 7.5, which the range test reads back. One test
 * counts rows found by id, by business object or by related person. A second expects
 * KDBizException for bad input, and a third counts labour-relation versions against date windows.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HRPISyncRepository;

/**
 * HRPISyncRepository over a person whose labour relation has two versions (from 2020 and from
 * 2022): rows by id, business object or related person, and the versions in a date range.
 */
class SyncRepositoryTest {

    private static PersonWorld world;

    private static List<Long> persons;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        persons = Collections.singletonList(world.person);
        // entityConf checks for an existing registration first, so a repeated setup adds no
        // duplicate.
        StoreRows.entityConf("hrpi_pernontsprop", "perattached");
        StoreRows.entityConf("hrpi_empentrel", "empattached");
        StoreRows.version("hrpi_perserlen", 0L, "person", world.person, "employee", world.employee,
                "socialworkage", new BigDecimal("7.5"));
    }

    @Test
    void rowsByIdBusinessObjectOrRelatedPerson() {
        // The three longs after the entity are id, boid and person id. Each call here fills
        // exactly one of them and passes zero for the others.
        assertEquals(1, HRPISyncRepository.getSyncInfo("hrpi_person", world.person, 0L, 0L).size());
        // The lookup by the person's business object finds two rows for its single saved version,
        // where the lookup by id finds one.
        assertEquals(2, HRPISyncRepository.getSyncInfo("hrpi_person", 0L, world.person, 0L).size(), "every version");
        assertTrue(HRPISyncRepository.getSyncInfo("hrpi_person", 0L, 0L, world.person).isEmpty(),
                "a model entity has no related person");
        List<Map<String, Object>> related = HRPISyncRepository.getSyncInfo("id,name", "hrpi_pernontsprop", null, null,
                world.person);
        assertEquals(2, related.size());
        assertEquals("Name " + world.number, related.get(0).get("name"));
        // Adding the iscurrentversion filter cuts the rows matched by boid down to one.
        assertEquals(1, HRPISyncRepository.getSyncInfo("id", new QFilter("iscurrentversion", "=", "1"),
                "hrpi_pernontsprop", 0L, world.pernontsprop, world.person).size());
        assertEquals(1, HRPISyncRepository.getSyncInfo("id,name", new QFilter("person", "in", persons),
                "hrpi_pernontsprop").length);
        // A null condition returns null rather than an empty array.
        assertNull(HRPISyncRepository.getSyncInfo("id,name", null, "hrpi_pernontsprop"));
    }

    @Test
    void badFieldsOrConditionsAreRefused() {
        // Each call must throw KDBizException. The causes are, in order: an unknown selected
        // field, an unknown filter field, a missing start date, an end before the start, neither
        // persons nor employees given, and hrpi_event, which listRangeInfo refuses.
        assertThrows(KDBizException.class, () -> HRPISyncRepository.getSyncInfo("id,nosuchfield", "hrpi_person",
                world.person, 0L, 0L));
        assertThrows(KDBizException.class, () -> HRPISyncRepository.getSyncInfo("id", new QFilter("nosuchfield", "=", 1),
                "hrpi_person", world.person, 0L, 0L));
        assertThrows(KDBizException.class, () -> HRPISyncRepository.listRangeInfo("hrpi_empentrel", "id", null, null,
                persons, null, null, "1"));
        assertThrows(KDBizException.class, () -> HRPISyncRepository.listIntersectInfo("hrpi_empentrel", "id",
                TestData.date("2022-01-01"), TestData.date("2021-01-01"), persons, null, null, "1"));
        assertThrows(KDBizException.class, () -> HRPISyncRepository.listRangeInfo("hrpi_empentrel", "id",
                TestData.date("2022-01-01"), null, null, null, null, "1"));
        assertThrows(KDBizException.class, () -> HRPISyncRepository.listRangeInfo("hrpi_event", "id",
                TestData.date("2022-01-01"), null, persons, null, null, "1"));
    }

    @Test
    void versionsInADateRange() {
        Date from = TestData.date("2021-06-01");
        // The window from 2021-06-01 to 2023-01-01 holds the start of the 2022 version only.
        assertEquals(1, HRPISyncRepository.listRangeInfo("hrpi_empentrel", "id", from, TestData.date("2023-01-01"),
                persons, null, null, "2").length, "the version starting in 2022");
        assertEquals(0, HRPISyncRepository.listRangeInfo("hrpi_empentrel", "id", from, null, null,
                Collections.singletonList(world.employee), null, "1").length, "the current row started in 2020");
        // listIntersectInfo counts versions whose periods overlap the window rather than those
        // starting in it. The 2020 version still runs in mid-2021, so it counts too.
        assertEquals(2, HRPISyncRepository.listIntersectInfo("hrpi_empentrel", "id", from, TestData.date("2022-06-01"),
                persons, Collections.singletonList(world.employee), null, "2").length, "both versions overlap");
        List<Map<String, Object>> ages = HRPISyncRepository.listIntersectDataSocialworkageAndServicelengthInfo(from,
                TestData.date("2022-06-01"), persons);
        assertEquals(2, ages.size());
        // compareTo ignores scale, so 7.5 matches whatever scale the stored value comes back with,
        // where equals would not.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) ages.get(0).get("socialworkage")));
    }
}
