/*
 * Checks the position relation and company employment lookups against the rows of one PersonWorld
 * in the ORG_RD organisation, which is built once for the class. Each test calls a repository
 * method and compares the ids of the returned rows, read through StoreRows.ids, with the ids the
 * world holds. One test saves a changed relation through saveEmppos. Because the world is shared,
 * that change stays in place for any test that runs after it.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.domian.repository.HRPICmpempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpposRepository;

/**
 * HRPIEmpposRepository and HRPICmpempRepository over the position relation, company employment
 * and managing scope of a person.
 */
class EmpposCmpempRepositoryTest {

    /**
     * Built by saveRows before any test and shared by all of them, so every lookup works on the
     * same person, employee, assignment and relation ids.
     */
    private static PersonWorld world;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
    }

    @Test
    void positionRelationsPageAndGroupByBusinessObject() {
        List<Long> relation = Collections.singletonList(world.empposorgrel);
        // The filtered lookup is paged: offset 0 and a page size of 10 are enough to hold the
        // world's single relation.
        assertEquals(relation, StoreRows.ids(HRPIEmpposRepository.batchQueryAllEmpPos(
                new QFilter("person", "=", world.person), 0L, 10)));
        assertEquals(relation, StoreRows.ids(HRPIEmpposRepository.batchQueryEmpPosByNumber(
                Collections.singletonList(world.number))));
        assertEquals(relation, StoreRows.ids(HRPIEmpposRepository.batchQueryAllEmpPosByDepEmp(
                Collections.singletonList(world.depemp), "id")));
        // The map is keyed by business object id and holds the version rows of that object, not
        // its current row. The assertion below checks this by finding a single row whose id
        // differs from the relation's own id.
        Map<Long, List<DynamicObject>> versions = HRPIEmpposRepository.getVidByBoId("hrpi_empposorgrel", "id,boid",
                relation, Collections.emptyList());
        assertEquals(1, versions.get(world.empposorgrel).size());
        assertFalse(versions.get(world.empposorgrel).get(0).getLong("id") == world.empposorgrel, "the version row");
        // An empty boid list gives an empty map, even with null as the last argument.
        assertTrue(HRPIEmpposRepository.getVidByBoId("hrpi_empposorgrel", "id,boid", Collections.emptyList(), null).isEmpty());
    }

    @Test
    void relationsWithoutOrgVersionArePagedUntilOneIsSet() {
        // With a start of the relation's id minus one and a page of one, the lookup returns just
        // this relation while its adminorgvid is still unset.
        assertEquals(Collections.singletonList(world.empposorgrel),
                StoreRows.ids(HRPIEmpposRepository.batchQueryEmppos(world.empposorgrel - 1, 1)));
        // Setting adminorgvid on the current row and saving it takes the relation out of the same
        // page. The page is then either empty or starts with some other relation.
        DynamicObject current = PersonWorld.current("hrpi_empposorgrel", world.empposorgrel);
        current.set("adminorgvid", PersonWorld.ORG_RD);
        HRPIEmpposRepository.saveEmppos(Collections.singletonList(current));
        DynamicObject[] next = HRPIEmpposRepository.batchQueryEmppos(world.empposorgrel - 1, 1);
        assertTrue(next.length == 0 || next[0].getLong("id") != world.empposorgrel);
    }

    @Test
    void companyEmploymentAndManagingScope() {
        assertEquals(world.person, HRPICmpempRepository.getCmpemp(world.cmpemp).getLong("person.id"));
        // The managing scope is looked up by the company employment id, and the result is compared
        // by the scope row's own id.
        assertEquals(world.managingScope, HRPICmpempRepository.getManagingScope(world.cmpemp).getLong("id"));
        List<Long> employees = Collections.singletonList(world.employee);
        // The two overloads return different rows: the one taking a field list gives the company
        // employment rows, while the one without gives the managing scope rows.
        assertEquals(Collections.singletonList(world.cmpemp),
                StoreRows.ids(HRPICmpempRepository.getCmpEmpByEmployeeId("id", employees)));
        assertEquals(Collections.singletonList(world.managingScope),
                StoreRows.ids(HRPICmpempRepository.getCmpEmpByEmployeeId(employees)));
        assertEquals(Collections.singletonList(world.cmpemp), StoreRows.ids(HRPICmpempRepository.getCmpEmpByEmpNumber("id",
                Collections.singletonList(world.number))));
        assertTrue(HRPICmpempRepository.existByInitBatch(world.initBatch));
        // An id that was never saved as an init batch (here the person's id) gives false.
        assertFalse(HRPICmpempRepository.existByInitBatch(world.person));
    }
}
