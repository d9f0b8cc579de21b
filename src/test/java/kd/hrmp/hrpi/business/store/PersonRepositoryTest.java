/*
 * Checks the person lookups against two PersonWorlds, one in ORG_RD and one in ORG_HR, built once
 * and shared. saveRows also registers three entities with StoreRows.entityConf, two as perattached
 * and one as empattached, and the attach lookups depend on that registration. Most tests read and
 * compare ids, numbers or counts. The deletion test builds its own world, so the shared rows stay
 * intact for the other tests.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;

/**
 * HRPIPersonRepository over the rows of two persons: what each lookup reads (current versions,
 * all versions, primary assignments, registered person entities) and its given SQL.
 */
class PersonRepositoryTest {

    private static PersonWorld world;

    /**
     * The second person makes multi-person and ordered lookups return more than one row, and its
     * ORG_HR organisation separates the org lookups.
     */
    private static PersonWorld other;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        other = new PersonWorld(PersonWorld.ORG_HR);
        StoreRows.entityConf("hrpi_pernontsprop", "perattached");
        StoreRows.entityConf("hrpi_pereduexp", "perattached");
        // Registered as empattached, not perattached; listPersonAttachs on this entity is expected
        // to throw KDBizException.
        StoreRows.entityConf("hrpi_empjobrel", "empattached");
    }

    @Test
    void personLookupsReadCurrentOrAllVersionsAsWritten() {
        List<Long> persons = Collections.singletonList(world.person);
        // With a field list, listPersons matches by boid and returns the current row and the
        // version. The overload without one returns the single current row by id.
        assertEquals(2, HRPIPersonRepository.listPersons(persons, "id,boid").length, "by boid: current row and version");
        assertEquals(2, HRPIPersonRepository.getAllPersonById(new QFilter("boid", "in", persons)).length);
        DynamicObject[] byId = HRPIPersonRepository.listPersons(persons);
        assertEquals(world.personIndexId, byId[0].getLong("personindexid"));
        assertEquals(Collections.singletonList(world.person), StoreRows.ids(HRPIPersonRepository.listPerson(persons)));
        assertEquals(world.number, HRPIPersonRepository.getAllPerson(new QFilter("id", "=", world.person))[0].getString("number"));
        assertEquals("2", HRPIPersonRepository.getPersonInfo4SysUser(persons)[0].getString("initstatus"));
        assertEquals(1, HRPIPersonRepository.countPerson(Arrays.asList(new QFilter("number", "=", world.number),
                new QFilter("iscurrentversion", "=", "1"))));

        List<String> numbers = Arrays.asList(world.number, other.number);
        // Both numbers match, but the name list holds only the other person's name, so one row
        // remains.
        assertEquals(1, HRPIPersonRepository.getPersonsByNumber("id", numbers,
                Collections.singletonList("Name " + other.number)).length);
        // The descending order puts the other person first, so this assertion relies on the
        // other's number sorting after the world's.
        DynamicObject[] ordered = HRPIPersonRepository.getPersonsByNumber("id,number", numbers, null, "number desc");
        assertEquals(Arrays.asList(other.number, world.number),
                Arrays.asList(ordered[0].getString("number"), ordered[1].getString("number")));

        DynamicObject[] all = HRPIPersonRepository.listDataOfAllProperties(persons);
        assertEquals(world.number + ".png", all[0].getString("headsculpture"));
        // Naming an entity reads that entity's rows for the persons instead of the person rows;
        // the name there is "Name " plus the person's number.
        assertEquals("Name " + world.number, HRPIPersonRepository.listDataOfAllProperties(persons, "hrpi_pernontsprop")[0]
                .getString("name"));
    }

    @Test
    void primaryAssignmentLookupsReadTheCurrentPositionRelation() {
        // The main organisation and position come from the person's current primary position
        // relation.
        assertEquals(PersonWorld.ORG_RD, HRPIPersonRepository.getPersonMainOrgId(world.person));
        assertEquals(PersonWorld.POSITION, HRPIPersonRepository.getPersonMainPositionId(world.person));
        assertEquals(world.empposorgrel, HRPIPersonRepository.getPrimaryEmpposorgrel(world.person).getLong("id"));
        assertEquals(Arrays.asList(world.empposorgrel, other.empposorgrel), StoreRows.ids(
                HRPIPersonRepository.listPrimaryEmpposorgrel(Arrays.asList(world.person, other.person))));
        assertEquals(Collections.singletonList(PersonWorld.ORG_HR), HRPIPersonRepository.listPersonOrgIds(other.person));
        // An id that belongs to no person, here an education record, gives null rather than an
        // empty list.
        assertNull(HRPIPersonRepository.listPersonOrgIds(world.pereduexp), "no relation gives null");
        assertEquals(1, HRPIPersonRepository.listEmpposorgrels(world.person).length);
        List<Long> persons = Collections.singletonList(world.person);
        // A posType of "1" matches any relation, "1010_S" matches the world's relation, and
        // "1020_S" matches none.
        assertEquals(1, HRPIPersonRepository.listEmpposorgrels("1", persons).length, "posType 1: any");
        assertEquals(1, HRPIPersonRepository.listEmpposorgrels("1010_S", persons).length);
        assertEquals(0, HRPIPersonRepository.listEmpposorgrels("1020_S", persons).length);
    }

    @Test
    void attachLookupsReadRegisteredPersonEntities() {
        List<Long> persons = Collections.singletonList(world.person);
        assertEquals(world.pernontsprop, HRPIPersonRepository.listPersonAttachs(world.person, "hrpi_pernontsprop")[0]
                .getLong("id"));
        // The final true reads history: only the one version row comes back, with the current
        // row's id as its boid.
        DynamicObject[] history = HRPIPersonRepository.listPersonAttachs(persons, "id,boid,iscurrentversion", null,
                "hrpi_pernontsprop", true);
        assertEquals(1, history.length);
        assertEquals(world.pernontsprop, history[0].getLong("boid"));
        assertTrue(history[0].getLong("id") != world.pernontsprop, "the version, not the current row");
        // The extra filter narrows the attach rows; a name nobody has leaves none.
        assertEquals(0, HRPIPersonRepository.listPersonAttachs(persons, new QFilter("name", "=", "nobody"),
                "hrpi_pernontsprop").length);
        assertThrows(KDBizException.class, () -> HRPIPersonRepository.listPersonAttachs(world.person, "hrpi_empjobrel"));

        // The highest education record is the world's only one; the filtered lookup below confirms
        // it carries ishighestdegree "1".
        assertEquals(world.pereduexp, HRPIPersonRepository.getHighextPereduexp(world.person).getLong("id"));
        assertEquals(1, HRPIPersonRepository.getPersonAttachs("id", persons, "hrpi_pereduexp",
                new QFilter("ishighestdegree", "=", "1")).length);
        assertEquals(1, HRPIPersonRepository.loadPersonAttachInfo("id", persons, "hrpi_pertsprop", null).length);
        assertEquals(world.pertsprop, StoreRows.ids(HRPIPersonRepository.listPertsprops(persons)).get(0));
        assertEquals(world.pernontsprop, StoreRows.ids(HRPIPersonRepository.listPernontsprops(persons)).get(0));
        assertEquals(world.person, HRPIPersonRepository.listPernontspropsByProp("person.id,name", persons)[0]
                .getLong("person.id"));
        assertEquals(world.person, HRPIPersonRepository.checkPersonInfo(new QFilter("person", "in", persons),
                "hrpi_pernontsprop", "name")[0].getLong("person.id"));

        // The result is keyed by entity number and then by person id. An id that is not a person
        // gives an empty map, not empty inner maps.
        Map<String, Map<Long, DynamicObject>> info = HRPIPersonRepository.loadPersonInfo(new HashSet<>(persons));
        assertEquals(world.number, info.get("hrpi_person").get(world.person).getString("number"));
        assertEquals(world.pernontsprop, info.get("hrpi_pernontsprop").get(world.person).getLong("id"));
        assertTrue(HRPIPersonRepository.loadPersonInfo(Collections.singleton(world.empentrel)).isEmpty());
    }

    @Test
    void listPersonModelIdsJoinsTheCurrentRowsInGivenSql() {
        // Each map holds the ids of the joined current rows under keys such as employee_id. The
        // null and FALSE flags both give the single row here.
        List<Map<String, Long>> all = HRPIPersonRepository.listPersonModelIds(world.person, null);
        assertEquals(1, all.size());
        assertEquals(world.employee, all.get(0).get("employee_id"));
        assertEquals(world.cmpemp, all.get(0).get("cmpemp_id"));
        assertEquals(world.depemp, all.get(0).get("depemp_id"));
        assertEquals(1, HRPIPersonRepository.listPersonModelIds(world.person, Boolean.FALSE).size());
    }

    @Test
    void delPersonAttachsDeletesTheBusinessObjectsThroughTheGenericService() {
        // A fresh world is built so that deleting its education record leaves the shared worlds
        // untouched.
        PersonWorld gone = new PersonWorld(PersonWorld.ORG_RD);
        // With FALSE the call reports 0 rows. The same record is then deleted with TRUE, which
        // reports 1 and leaves no row with that boid.
        assertEquals(0, HRPIPersonRepository.delPersonAttachs(Collections.singletonList(gone.pereduexp),
                "hrpi_pereduexp", Boolean.FALSE));
        assertEquals(1, HRPIPersonRepository.delPersonAttachs(Collections.singletonList(gone.pereduexp),
                "hrpi_pereduexp", Boolean.TRUE));
        assertFalse(new HRBaseServiceHelper("hrpi_pereduexp").isExists(new QFilter("boid", "=", gone.pereduexp)));
    }
}
