/*
 * Two sets of person rows are built once for the class, one under the R&D org and one under the HR
 * org, and HRPIDepempRepository lookups are checked against the ids they carry. Most checks
 * compare StoreRows.ids output with the single assignment, relation or person of the first set.
 * The second set shows what an org, person or number filter must leave out, and what a shared
 * position must also include. Counts of 2 or 3 tell apart lookups that return only the current row
 * from those that also return version rows. Some tests add rows of their own, so org- and
 * position-wide results are checked with contains.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;

/**
 * HRPIDepempRepository over the rows of persons in service: an assignment with two versions (2020
 * and 2023), its position relation, work role and employee file. What each lookup reads, the
 * members of orgs and positions, and the given SQL.
 */
class DepempRepositoryTest {

    /**
     * Select list for the getDepEmpByOrgAndPersonId overloads that take fields; it includes boid
     * and the person and employee ids.
     */
    private static final String FIELDS = "id,boid,person.id,employee.id";

    /**
     * The R&D person whose assignment, relations and versions nearly every assertion expects.
     */
    private static PersonWorld world;

    /**
     * The HR person: excluded by org, person and number filters, but holding the same position as
     * world.
     */
    private static PersonWorld other;

    /**
     * Single-element lists that serve both as lookup input and as the expected id list.
     */
    private static List<Long> depemps;

    private static List<Long> persons;

    /**
     * Runs once, and the rows are shared by every test. A test that must delete rows, like the one
     * on given SQL, builds a fresh PersonWorld instead of touching these.
     */
    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        other = new PersonWorld(PersonWorld.ORG_HR);
        depemps = Collections.singletonList(world.depemp);
        persons = Collections.singletonList(world.person);
    }

    @Test
    void assignmentLookupsReadTheCurrentRowOrEveryVersionAsWritten() {
        assertEquals(world.number, HRPIDepempRepository.getDepemp(world.depemp).getString("number"));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepemps(depemps)));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepempIds(depemps, "id")));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepByDepIds(depemps, "id")));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepByDepIdsNotInitFinish(depemps, "id")));
        assertEquals(world.depemp, HRPIDepempRepository.listDepByEmployeeIds(
                Collections.singletonList(world.employee), "id")[0].getLong("id"));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepEmpDysByPerson(persons, "id")));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepEmpDysByPerson(persons)));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listDepEmps(new QFilter("person", "in", persons), "id")));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.getDepEmpByEmployeeIds(
                Collections.singletonList(world.employee), new QFilter("isprimary", "=", "1"))));
        // Passing null as the extra filter still returns the row, so null means no extra
        // condition.
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.getDepEmpByDepEmpIds(depemps, null)));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.queryDepEmpByEmployeeId(
                Collections.singletonList(world.employee), null)));
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.getDepEmpByNumber(Collections.singleton(world.number))));
        assertEquals(world.employee, HRPIDepempRepository.getLabRelRecordByRecordIds(
                Collections.singletonList(world.laborRecord))[0].getLong("employee.id"));
        // One object carries the employee, person and company-employee ids as plain long fields,
        // not as references.
        DynamicObject modelIds = HRPIDepempRepository.getDepempModelIds(world.depemp);
        assertEquals(Arrays.asList(world.employee, world.person, world.cmpemp), Arrays.asList(modelIds.getLong("employee"),
                modelIds.getLong("person"), modelIds.getLong("cmpemp")));
        assertEquals(world.person, HRPIDepempRepository.getDepEmpByPersonIds(persons)[0].getLong("person.id"));

        // Looked up by employee without any version condition, so both version rows come back
        // along with the current row.
        DynamicObject[] history = HRPIDepempRepository.getDepEmpByEmployeeId(Collections.singletonList(world.employee));
        assertEquals(3, history.length, "the current row and both versions");
        List<Long> versionIds = new ArrayList<>();
        // Only non-current rows are kept. Their ids are version ids, which listDepempsByVid maps
        // back to the two versions.
        for (DynamicObject version : history) {
            if (!version.getBoolean("iscurrentversion")) {
                versionIds.add(version.getLong("id"));
            }
        }
        assertEquals(2, HRPIDepempRepository.listDepempsByVid(versionIds).length);
        assertEquals(2, HRPIDepempRepository.queryEffectingByBoIds("id", depemps).length, "the rows in effect");
        assertTrue(HRPIDepempRepository.existByInitBatch(world.initBatch));
        // A person id used as a batch id matches no row.
        assertFalse(HRPIDepempRepository.existByInitBatch(world.person));
    }

    @Test
    void positionRelationLookupsFollowTheAssignment() {
        List<Long> relations = Collections.singletonList(world.empposorgrel);
        // listEmpExpByDepIds returns the position relation, while listEmpExpAllByDepIds returns
        // the separate emporgrelall row.
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listEmpExpByDepIds(depemps, "id")));
        assertEquals(Collections.singletonList(world.emporgrelall),
                StoreRows.ids(HRPIDepempRepository.listEmpExpAllByDepIds(depemps, "id")));
        // The entity name is passed in, so the same lookup reads the person role relation by
        // assignment id.
        assertEquals(Collections.singletonList(world.personRole),
                StoreRows.ids(HRPIDepempRepository.listByDepIdsAndEntityName("hrpi_personrolerel", depemps, "id")));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listEmpposOrgrels(depemps)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listEmpposOrgrelsById(relations)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listDataEmpposOrgrels(depemps)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listEmpposOrgrelDys(depemps)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listDataEmpposOrgrelDys(depemps)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listEmpposOrgrelDysByPerson(persons)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listEmpposOrgrelDysByProps(depemps, "id,position.id")));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.loadEmpPosByBoId(relations)));
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.getDepEmpBySourceVid(new HashSet<>(relations))));
        // Unlike the list methods above, this lookup also returns the relation's version row.
        assertEquals(2, HRPIDepempRepository.getEmpPosByDepId(depemps).length, "the current row and its version");
        // This one returns a collection keyed by the given field name and is turned into an array
        // for StoreRows.ids.
        assertEquals(relations, StoreRows.ids(HRPIDepempRepository.listDataEmpOrgrelsById(depemps, "depemp")
                .toArray(new DynamicObject[0])));
        DynamicObject byPerson = HRPIDepempRepository.getEmpposOrgrelByPersonIds(persons)[0];
        assertEquals(world.depemp, byPerson.getLong("depemp.id"));
        assertEquals(PersonWorld.POSITION, byPerson.getLong("position.id"));
        assertEquals(world.empposorgrel, HRPIDepempRepository.getEmpposOrgrelByEmployeeIds(
                Collections.singletonList(world.employee))[0].getLong("id"));
        // The adminorg column comes back as the org's name text, not its id.
        assertEquals("Research", HRPIDepempRepository.queryEmpOrgRelAllForSync(depemps)[0].getString("adminorg"));

        // A row of the onboard init entity for the same employee. loadEmpPosByEmployeeId reads
        // this entity, so only this row's id comes back, not the position relation.
        DynamicObject onboard = StoreRows.version("hrpi_onboardempexp_init", 0L, "person", world.person,
                "employee", world.employee, "empnumber", world.number);
        assertEquals(Collections.singletonList(onboard.getLong("id")), StoreRows.ids(
                HRPIDepempRepository.loadEmpPosByEmployeeId(Collections.singleton(world.employee))));
    }

    @Test
    void primaryLookupsFilterByAssignmentOrEmployee() {
        // The primary flag that matches differs by entity: "1" finds the assignment, "0" finds the
        // position relation, and null still finds the job relation keyed by employee.
        assertEquals(depemps, StoreRows.ids(HRPIDepempRepository.listPrimaryDys("hrpi_depemp", depemps, "1", "depemp")));
        assertEquals(Collections.singletonList(world.empposorgrel), StoreRows.ids(
                HRPIDepempRepository.listPrimaryDys("hrpi_empposorgrel", depemps, "0", "depemp")));
        assertEquals(Collections.singletonList(world.empjobrel), StoreRows.ids(HRPIDepempRepository.listPrimaryDys(
                "hrpi_empjobrel", Collections.singletonList(world.employee), null, "employee")));
        // getFilters returns a list that can be extended. The added person filter limits the count
        // to the two persons, one relation each.
        List<QFilter> filters = HRPIDepempRepository.getFilters();
        filters.add(new QFilter("person", "in", Arrays.asList(world.person, other.person)));
        assertEquals(2, HRPIDepempRepository.countIntersectEmpOrgrels(filters));
    }

    @Test
    void membersOfOrgsTeamsPositionsAndRolesAreTheirPersons() {
        List<Long> orgs = Collections.singletonList(PersonWorld.ORG_RD);
        // The first argument changes who counts as a member. With "1" or "1010_S" the R&D person
        // is included, but with "1020_S" it is not, and the org key may be absent, hence
        // getOrDefault.
        assertTrue(HRPIDepempRepository.getAllUsersOfOrg("1", orgs).get(PersonWorld.ORG_RD).contains(world.person));
        assertTrue(HRPIDepempRepository.getAllUsersOfOrg("1010_S", orgs).get(PersonWorld.ORG_RD).contains(world.person));
        assertFalse(HRPIDepempRepository.getAllUsersOfOrg("1020_S", orgs).getOrDefault(PersonWorld.ORG_RD,
                Collections.emptySet()).contains(world.person));
        assertFalse(HRPIDepempRepository.getAllUsersOfOrg("1", orgs).get(PersonWorld.ORG_RD).contains(other.person));
        assertTrue(HRPIDepempRepository.getAllUsersOfOrgteam("1", Collections.singletonList(PersonWorld.ORG_HR))
                .get(PersonWorld.ORG_HR).contains(other.person));
        List<Long> positions = Collections.singletonList(PersonWorld.POSITION);
        // Both persons hold the same position, so both appear under it even though their orgs
        // differ.
        Set<Long> holders = HRPIDepempRepository.getAllUsersOfPosition("1", positions).get(PersonWorld.POSITION);
        assertTrue(holders.containsAll(Arrays.asList(world.person, other.person)));
        assertTrue(HRPIDepempRepository.getAllUsersOfDutyworkroles("1", positions).get(PersonWorld.POSITION)
                .containsAll(Arrays.asList(world.person, other.person)));
        // Results are grouped by the given field, so grouping by person.id maps the person to a
        // set holding only itself.
        Map<Long, Set<Long>> byPerson = HRPIDepempRepository.getUsers(new QFilter("person", "in", persons).toArray(), "person.id");
        assertEquals(Collections.singleton(world.person), byPerson.get(world.person));
        assertTrue(StoreRows.ids(HRPIDepempRepository.listDepempByDutyworkroles(positions)).contains(world.depemp));
        assertTrue(HRPIDepempRepository.queryByPositionIds(Collections.singleton(PersonWorld.POSITION)).stream()
                .anyMatch(row -> row.getLong("id") == world.depemp));
    }

    @Test
    void onADayAnOrgWhoseEmployeesAreNotInServiceListsNoOne() {
        // Fresh ids with no rows behind them, so only the rows saved below refer to this org and
        // person.
        long org = ORM.create().genLongId("haos_adminorghr");
        long person = ORM.create().genLongId("hrpi_person");
        // The employee has left, though its dates cover the day asked about. The assignment row
        // below is also in effect then, so the empty result comes from the employee's status
        // alone.
        long leaver = StoreRows.version("hrpi_employee", 0L, "person", person, "empnumber", StoreRows.unique("L"),
                "laborrelstatus", PersonWorld.LEFT, "laborreltype", 1010L, "startdate", "2020-01-01",
                "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1").getLong("id");
        StoreRows.version("hrpi_depemp", 0L, "number", StoreRows.unique("L"), "person", person, "employee", leaver,
                "adminorg", org, "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01",
                "businessstatus", "1");

        assertEquals(0, HRPIDepempRepository.getCurrentPersonByOrgs("adminorg.id", Collections.singletonList(org),
                TestData.date("2021-06-01")).length);
    }

    @Test
    void personsAtOrgsNowOrOnADay() {
        List<Long> orgs = Collections.singletonList(PersonWorld.ORG_RD);
        // A null second argument does not restrict the result.
        assertTrue(StoreRows.ids(HRPIDepempRepository.getCurrentPersonByAdminOrgs(orgs, null)).contains(world.depemp));
        assertTrue(StoreRows.ids(HRPIDepempRepository.getCurrentPersonByOrgteams(orgs, null)).contains(world.depemp));
        // The first day falls inside world's first version; the second is before any of its rows
        // start.
        DynamicObject[] onDay = HRPIDepempRepository.getCurrentPersonByOrgs("adminorg.id", orgs, TestData.date("2021-06-01"));
        assertTrue(StoreRows.ids(onDay).contains(world.depemp), "an employee in service that day");
        assertFalse(StoreRows.ids(HRPIDepempRepository.getCurrentPersonByOrgs("adminorg.id", orgs,
                TestData.date("2019-06-01"))).contains(world.depemp));

        Set<Long> orgSet = Collections.singleton(PersonWorld.ORG_RD);
        Set<Long> personSet = Collections.singleton(world.person);
        assertEquals(3, HRPIDepempRepository.getDepEmpByOrgAndPersonId(orgSet, personSet, TestData.date("2024-01-01")).length,
                "versions in effect or ended, and the current row");
        assertEquals(3, HRPIDepempRepository.getPastDepEmpByOrgAndPersonId(orgSet, personSet, null).length);
        // An extra filter narrows the result: no row of this person passes startdate > 2020-01-01,
        // so the count goes from 3 to 0.
        assertEquals(0, HRPIDepempRepository.getDepEmpByOrgAndPersonId(FIELDS, orgSet, personSet,
                new QFilter("startdate", ">", TestData.date("2020-01-01"))).length);
        // The overload with a single org id and a null filter returns only one row.
        assertEquals(1, HRPIDepempRepository.getDepEmpByOrgAndPersonId(FIELDS, PersonWorld.ORG_RD, personSet, null).length);

        Set<String> numbers = Collections.singleton(world.number);
        assertEquals(1, HRPIDepempRepository.queryByOrgAndPersonId(orgSet, personSet).length);
        assertEquals(1, HRPIDepempRepository.queryByOrgAndPersonNumber(orgSet, numbers).length);
        // The number belongs to an R&D employee, so the HR org yields nothing.
        assertEquals(0, HRPIDepempRepository.queryByOrgAndPersonNumber(Collections.singleton(PersonWorld.ORG_HR), numbers).length);
        assertEquals(world.person, HRPIDepempRepository.queryDepempByPersonId(personSet)[0].getLong("person.id"));
        assertEquals(world.employee, HRPIDepempRepository.queryDepempByPersonNumber(numbers)[0].getLong("employee.id"));
    }

    @Test
    void loadDepempInfoGathersTheAssignmentEntities() {
        // The result is keyed by entity name, then by assignment id, one row per entity.
        Map<String, Map<Long, DynamicObject>> info = HRPIDepempRepository.loadDepempInfo(Collections.singleton(world.depemp));
        assertEquals(world.number, info.get("hrpi_depemp").get(world.depemp).getString("number"));
        assertEquals(world.empposorgrel, info.get("hrpi_empposorgrel").get(world.depemp).getLong("id"));
        assertEquals(world.personRole, info.get("hrpi_personrolerel").get(world.depemp).getLong("id"));
        assertEquals(world.ermanFile, info.get("hspm_ermanfile").get(world.depemp).getLong("id"));
        // A person id is not an assignment id, so the whole map is empty.
        assertTrue(HRPIDepempRepository.loadDepempInfo(Collections.singleton(world.person)).isEmpty());
    }

    @Test
    void givenSqlPagesPersonsWithoutUserAndAssignmentsWithoutRole() {
        // A fresh person whose user relation and role relation are deleted, so this person
        // qualifies for both queries while the shared sets do not.
        PersonWorld bare = new PersonWorld(PersonWorld.ORG_RD);
        new HRBaseServiceHelper("hrpi_personuserrel").deleteByFilter(new QFilter("id", "=", bare.personUserRel).toArray());
        new HRBaseServiceHelper("hrpi_personrolerel").deleteByFilter(new QFilter("boid", "=", bare.personRole).toArray());
        // The arguments are a starting id and a page size, and only ids above the start come back.
        // With bare.person - 1 and size 1, exactly bare.person is returned.
        List<Long> personsWithoutUser = HRPIDepempRepository.queryPrimaryEmpose(world.person, 1000);
        assertTrue(personsWithoutUser.contains(bare.person));
        // The HR person still has a user relation, so it is left out.
        assertFalse(personsWithoutUser.contains(other.person));
        assertEquals(Collections.singletonList(bare.person), HRPIDepempRepository.queryPrimaryEmpose(bare.person - 1, 1));
        List<Long> withoutRole = HRPIDepempRepository.queryWorkRole(world.depemp, 1000);
        assertTrue(withoutRole.contains(bare.depemp));
        assertFalse(withoutRole.contains(other.depemp));
    }

    @Test
    void saveWritesTheRowsGiven() {
        // Reads the current assignment row, changes sort, saves it, and reads it again to confirm
        // the value reached storage.
        DynamicObject current = PersonWorld.current("hrpi_depemp", other.depemp);
        current.set("sort", 7);
        HRPIDepempRepository.save(new DynamicObject[]{current});
        assertEquals(7, PersonWorld.current("hrpi_depemp", other.depemp).getInt("sort"));
    }
}
