/*
 * Checks the person-role and superior queries of HRPIPersonRolerelRepository against rows saved
 * once for the whole class. saveRows builds two PersonWorld people, one heading Research and one
 * at Human Resources. It then links them twice: an hrpi_empsuprel row names the second person as
 * the first one's superior, and an hbpm_workrolerel version makes the boss's work role the parent
 * of the world's role. The tests only read, so they may run in any order. Each queries with the
 * world's own ids and uses anyMatch or exact ids, so other rows in a result do not disturb it.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;

/**
 * HRPIPersonRolerelRepository over a person who heads Research (a main-charge work role) and
 * reports to a superior at Human Resources, whose role is the parent of the person's role.
 */
class PersonRolerelRepositoryTest {

    /**
     * Report type saved on both the superior relation and the role relation, and passed back as
     * the filter of getSuperiorByDepEmpIds, so all three uses must carry the same value.
     */
    private static final long DIRECT_REPORT = 1010L;

    private static PersonWorld world;

    private static PersonWorld boss;

    /**
     * Id of the saved superior relation's current row, kept so the lookup by depemp can be matched
     * to this exact relation.
     */
    private static long superiorRelation;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        boss = new PersonWorld(PersonWorld.ORG_HR);
        // Both worlds must exist before this save because the relation takes their person,
        // employee and depemp ids. Its dates start in 2020, which is why the queries for 2019
        // below find nothing.
        superiorRelation = StoreRows.version("hrpi_empsuprel", 0L, "person", world.person, "employee", world.employee,
                "depemp", world.depemp, "reporttype", DIRECT_REPORT, "superior", boss.person,
                "superioremployee", boss.employee, "superiordepemp", boss.depemp, "superioradminorg", PersonWorld.ORG_HR,
                "startdate", "2020-01-01", "enddate", "2999-12-31", "bsed", "2020-01-01", "businessstatus", "1")
                .getLong("id");
        // Puts the world's role under the boss's role; getAllParentRelations reads this back as
        // parent_id.
        StoreRows.version("hbpm_workrolerel", 0L, "role", world.workRole, "parent", boss.workRole,
                "reporttype", DIRECT_REPORT, "bsed", "2020-01-01");
    }

    @Test
    void mainChargeOfOrgsIsTheHeadInService() {
        List<Long> orgs = Collections.singletonList(PersonWorld.ORG_RD);
        // A null date asks for the heads in service now. The result can hold other heads of
        // Research, so the test looks for the world's person by both id and number.
        List<DynamicObject> heads = HRPIPersonRolerelRepository.getMainChargePeoByOrgId(orgs, null);
        assertTrue(heads.stream().anyMatch(head -> head.getLong("person.id") == world.person
                && world.number.equals(head.getString("person.number"))));
        assertTrue(HRPIPersonRolerelRepository.getMainChargePeoByOrgId(orgs, TestData.date("2021-01-01")).stream()
                .anyMatch(head -> head.getLong("depemp.id") == world.depemp));
        // 2019 is before every 2020 start date here, so either no list comes back or the list
        // lacks the person.
        List<DynamicObject> before = HRPIPersonRolerelRepository.getMainChargePeoByOrgId(orgs, TestData.date("2019-01-01"));
        assertTrue(before == null || before.stream().noneMatch(head -> head.getLong("person.id") == world.person));
        // A person id used as an org id matches no admin org.
        assertNull(HRPIPersonRolerelRepository.getMainChargePeoByOrgId(Collections.singletonList(world.person), null),
                "no head gives null");
        assertEquals(1, HRPIPersonRolerelRepository.getPersonRoleByPersonIds("id",
                Collections.singletonList(world.person), orgs).length);
        // The main-charge roles come back as version rows, not current ones, and they include the
        // world's role through its boid.
        DynamicObject[] roles = HRPIPersonRolerelRepository.getMainChargeRole();
        assertTrue(roles.length > 0 && Arrays.stream(roles).allMatch(role -> !role.getBoolean("iscurrentversion")));
        assertTrue(Arrays.stream(roles).anyMatch(role -> role.getLong("boid") == world.workRole));
    }

    @Test
    void roleRelationsOfRolesPersonsAndAssignments() {
        Set<Long> roles = Collections.singleton(world.workRole);
        // The role relation found for the role points back to the person holding it, with the org
        // name reached through adminorg.
        DynamicObject parent = HRPIPersonRolerelRepository.getParentRoleRel(roles)[0];
        assertEquals(world.person, parent.getLong("person.id"));
        assertEquals("Research", parent.getString("adminorg.name"));
        assertEquals(1, HRPIPersonRolerelRepository.getParentRoleRel(roles, TestData.date("2022-01-01")).length);
        assertEquals(0, HRPIPersonRolerelRepository.getParentRoleRel(roles, TestData.date("2019-01-01")).length);
        List<Long> persons = Collections.singletonList(world.person);
        DynamicObjectCollection byPerson = HRPIPersonRolerelRepository.getRolesByPersonId("person.id", persons);
        assertEquals(world.workRole, byPerson.get(0).getLong("role.id"));
        assertEquals(0, HRPIPersonRolerelRepository.getRolesByPersonId("person.id", persons,
                TestData.date("2019-01-01")).size());
        assertEquals(world.personRole, HRPIPersonRolerelRepository.getRolesByPersonId("depemp.id",
                Collections.singletonList(world.depemp), TestData.date("2022-01-01"), "id").get(0).getLong("id"));
        DynamicObject version = HRPIPersonRolerelRepository.getPersonRoleRel("id,boid", roles)[0];
        // getPersonRoleRel by role returns the version row, whose boid is the relation's current
        // id.
        assertEquals(world.personRole, version.getLong("boid"), "the version, not the current row");
        assertEquals(world.personRole, HRPIPersonRolerelRepository.getPersonRoleRelByDepEmp("id",
                Collections.singletonList(world.depemp))[0].getLong("id"));
        List<DynamicObject> lines = HRPIPersonRolerelRepository.getAllParentRelations(roles);
        assertEquals(boss.workRole, lines.get(0).getLong("parent_id"));
    }

    @Test
    void superiorsAreTheDirectReportsInService() {
        // Keyed by person id; each value lists maps of the selected fields, one map per superior
        // of that person.
        Map<Long, List<Map<String, Object>>> superiors = HRPIPersonRolerelRepository.getPerSuperior("person.id",
                Collections.singletonList(world.person));
        Map<String, Object> superior = superiors.get(world.person).get(0);
        assertEquals(boss.person, superior.get("person.id"));
        assertEquals(boss.depemp, superior.get("depemp.id"));
        assertEquals(boss.number, superior.get("superior.number"));
        assertEquals("Human Resources", superior.get("superioradminorg.name"));
        // A date before the relation's 2020 start gives an empty map rather than null.
        assertTrue(HRPIPersonRolerelRepository.getPerSuperior("depemp.id", Collections.singletonList(world.depemp),
                TestData.date("2019-01-01")).isEmpty());
        DynamicObject relation = HRPIPersonRolerelRepository.getSuperiorByDepEmpIds(Collections.singletonList(world.depemp),
                Collections.singletonList(DIRECT_REPORT))[0];
        assertEquals(superiorRelation, relation.getLong("id"));
        // Because the relation was saved through the history engine, it carries init status "2"
        // although setup gave none.
        assertEquals("2", relation.getString("initstatus"));
    }
}
