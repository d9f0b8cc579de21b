/*
 * Checks charge-person queries by date, org, assignment and position against two rows saved once
 * for one PersonWorld assignment. One row is in effect at the research org with a far end date;
 * the other, at the personnel org, has an ended span and data status "2". Each query is expected
 * to return one, both or neither of the rows, which fixes how it treats start dates, end dates and
 * status. The base-repository methods are checked through the same rows, and the last test saves a
 * charge log with one entry and reads it back by log id.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargeLogRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;

/**
 * HRPIChargePersonRepository and HRPIChargeLogRepository (with their HRPIBaseRepository) over two
 * charge rows of one assignment: one in effect at an org of its own since 2021, one that ended at
 * another in 2020.
 */
class ChargePersonRepositoryTest {

    private static final HRPIChargePersonRepository REPOSITORY = HRPIChargePersonRepository.getInstance();

    private static PersonWorld world;

    private static long research;

    private static long personnel;

    private static long effective;

    private static long ended;

    private static Set<Long> depemps;

    private static List<Long> persons;

    @BeforeAll
    static void saveRows() {
        TestData.seedBaseData();
        // Two orgs with unique numbers, so charges saved by other runs cannot match.
        research = StoreRows.save("haos_adminorghr", "number", StoreRows.unique("ORG"), "name", "Research").getLong("id");
        personnel = StoreRows.save("haos_adminorghr", "number", StoreRows.unique("ORG"), "name", "Personnel").getLong("id");
        world = new PersonWorld(research);
        // Only the row in effect is linked to the assignment's pernontsprop.
        DynamicObject effectiveRow = StoreRows.row("hrpi_chargeperson", "adminorg", research,
                "chargeperson", world.depemp, "pernontsprop", world.pernontsprop, "ismain", "1",
                "effdt", "2021-01-01", "leffdt", "2999-12-31", "datastatus", "1");
        DynamicObject endedRow = StoreRows.row("hrpi_chargeperson", "adminorg", personnel,
                "chargeperson", world.depemp, "ismain", "1", "effdt", "2020-01-01", "leffdt", "2020-12-31",
                "datastatus", "2");
        // The rows are saved through both the array save and saveOne. Their ids are read from the
        // row objects afterwards.
        REPOSITORY.save(new DynamicObject[]{effectiveRow});
        REPOSITORY.saveOne(endedRow);
        effective = effectiveRow.getLong("id");
        ended = endedRow.getLong("id");
        depemps = Collections.singleton(world.depemp);
        persons = Collections.singletonList(world.person);
    }

    @Test
    void chargesInEffectOnADay() {
        Date day = TestData.date("2022-06-01");
        List<Long> orgs = Arrays.asList(research, personnel);
        // A day inside the first row's span finds only that row. The row's own end date finds
        // nothing, so the end date is excluded.
        assertEquals(Collections.singletonList(effective), StoreRows.ids(REPOSITORY.queryEffChargeByOrgId("id", orgs, day)));
        assertEquals(0, REPOSITORY.queryEffChargeByOrgId("id", orgs, TestData.date("2999-12-31")).length,
                "the end date is excluded");
        // By person, on a day inside the ended row's span.
        assertEquals(Collections.singletonList(ended), StoreRows.ids(REPOSITORY.queryEffChargeByPersonId("id", persons,
                TestData.date("2020-06-01"))));
        // A range from the ended row's last day to the effective row's first day returns both
        // rows.
        assertEquals(Arrays.asList(effective, ended), StoreRows.ids(REPOSITORY.queryEffChargeByPersonAndOrgAndDate("id",
                persons, TestData.date("2020-12-31"), TestData.date("2021-01-01"), orgs)));
        // Past charges on the day include both the current row and the finished one.
        assertEquals(Arrays.asList(effective, ended), StoreRows.ids(REPOSITORY.queryPastChargeByOrgId("id", orgs, day)));
        // Asked for a day before the research row began, the query still returns that row.
        assertEquals(Collections.singletonList(effective), StoreRows.ids(REPOSITORY.queryChargeManByOrgIdAndDate(
                Collections.singleton(research), TestData.date("2020-06-01"))));
    }

    @Test
    void chargesOfAssignmentsAndPositions() {
        Set<Long> orgs = Collections.singleton(research);
        assertEquals(Collections.singletonList(effective), StoreRows.ids(REPOSITORY.loadEffByDepEmp(depemps)));
        // Limited to the personnel org, nothing is in effect, because the row there has ended.
        assertEquals(0, REPOSITORY.loadEffByDepEmp(depemps, personnel).length);
        assertEquals(Collections.singletonList(effective), StoreRows.ids(REPOSITORY.loadEffByPersonAndAdminOrg(depemps, orgs)));
        // The effing variant returns the ended row at the personnel org, which the eff variant
        // leaves out.
        assertEquals(Collections.singletonList(ended), StoreRows.ids(REPOSITORY.loadEffingByPersonAndAdminOrg(depemps,
                Collections.singleton(personnel))));
        // The extra filter keeps rows that end before the effective row begins, which leaves the
        // ended row.
        assertEquals(Collections.singletonList(ended), StoreRows.ids(REPOSITORY.queryChargeByDepEmpAndAdminOrg("id", depemps,
                Collections.singleton(personnel), new QFilter("leffdt", "<", TestData.date("2021-01-01")))));
        assertEquals(world.depemp, REPOSITORY.queryOriginalChargeByDepEmps("chargeperson.id", depemps)[0]
                .getLong("chargeperson.id"));
        // The map has one entry for each id asked about. The person id is not an assignment with a
        // charge, so it maps to false.
        Map<Long, Boolean> inCharge = REPOSITORY.isDepEmpAreCharge(new HashSet<>(Arrays.asList(world.depemp,
                world.person)));
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(world.depemp, Boolean.TRUE);
        expected.put(world.person, Boolean.FALSE);
        assertEquals(expected, inCharge);
        Set<Long> positions = Collections.singleton(PersonWorld.POSITION);
        // Checked with contains, because the seeded position may carry charges from other runs.
        assertTrue(StoreRows.ids(REPOSITORY.loadByPositionIds(positions)).contains(effective));
        DynamicObjectCollection byPosition = REPOSITORY.queryByPositionIds(positions);
        // These rows carry adminorg.id, so the org of each charge can be checked.
        assertTrue(byPosition.stream().anyMatch(row -> row.getLong("id") == ended
                && row.getLong("adminorg.id") == personnel));
    }

    @Test
    void chargesByIdThroughTheBaseRepository() {
        assertEquals(research, REPOSITORY.loadOneById(effective).getLong("adminorg.id"));
        assertEquals(Arrays.asList(effective, ended), StoreRows.ids(REPOSITORY.loadByPks(new Object[]{effective, ended})));
        assertEquals("2", REPOSITORY.queryOriginalByIdList("datastatus", Collections.singletonList(ended))[0]
                .getString("datastatus"));
        QFilter mine = new QFilter("chargeperson", "=", world.depemp);
        // An empty select list returns every field; the assignment has exactly two rows.
        assertEquals(2, REPOSITORY.query("", mine.toArray()).length);
        assertEquals("1", REPOSITORY.query("ismain", mine.toArray())[0].getString("ismain"));
        // Starting from the effective row's id with a page size of ten returns only the
        // later-saved ended row, so the start id itself is not included.
        assertEquals(Collections.singletonList(ended), StoreRows.ids(REPOSITORY.batchQuery("id", effective, 10, mine)));
        // The repository hands back the same helper on every call.
        assertSame(REPOSITORY.getServiceHelper(), REPOSITORY.getServiceHelper());
    }

    @Test
    void logEntriesAreTheRowsOfTheLogsEntry() {
        HRPIChargeLogRepository logs = HRPIChargeLogRepository.getInstance();
        DynamicObject log = StoreRows.row("hrpi_chargepersonlog", "adminorg", research, "operatetype", "2",
                "effdt", "2021-01-01");
        // The entry is added to the log's entry collection before the save, so saveOne stores it
        // with the log.
        DynamicObject entry = log.getDynamicObjectCollection("entryentity").addNew();
        entry.set("modifyfieldname", "leffdt");
        // The before and after values are charge row ids.
        entry.set("beforecharge", ended);
        entry.set("aftercharge", effective);
        logs.saveOne(log);
        DynamicObject[] entries = logs.getLogEntry(Collections.singleton(log.getLong("id")));
        assertEquals(1, entries.length);
        assertEquals(effective, entries[0].getLong("aftercharge.id"));
        // An empty id set gives an empty array.
        assertEquals(0, logs.getLogEntry(Collections.emptySet()).length);
        assertEquals("2", logs.queryLogById("operatetype", Collections.singleton(log.getLong("id")))[0]
                .getString("operatetype"));
    }
}
