/*
 * Calls depempService's assignment changes and checks the stored versions through
 * EmploymentWorld.current. Every test builds a new EmploymentWorld, so the primary flags,
 * relations and sort values it changes do not leak into another test. In that world rel1 starts as
 * the primary relation, as the refused switch shows by leaving it at "1". assertPrimary reads the
 * isprimary flags of two boids of one entity.
 */
package kd.hrmp.hrpi.business.employment;

import static kd.hrmp.hrpi.business.employment.EmploymentWorld.current;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IDepempService;

/**
 * Changes of assignment data through the depemp service: switching the primary
 * assignment, copying position relations into new versions, syncing them to the all-relations
 * rows and re-indexing the assignments. Each test changes a world of its own.
 */
class DepempChangeTest {

    private static final IDepempService<DynamicObject> SERVICE = HRPIServiceFactory.depempService;

    @Test
    void switchingThePrimaryAssignmentSwapsItInEveryAssignmentEntity() {
        EmploymentWorld world = new EmploymentWorld();

        // Switching by depemp id with updatedate 2025-01-01 is expected to move the primary flag
        // in depemp, empposorgrel and emporgrelall alike. Code "200" reports success.
        Map<String, Object> result = SERVICE.changePrimaryEmpPosOrgRel(Collections.singletonList(
                map("depempid", world.dep2, "updatedate", "2025-01-01")));

        assertEquals("200", result.get("code"));
        assertPrimary("hrpi_depemp", world.dep1, "0", world.dep2, "1");
        assertPrimary("hrpi_empposorgrel", world.rel1, "0", world.rel2, "1");
        assertPrimary("hrpi_emporgrelall", world.all1, "0", world.all2, "1");
        // The former primary's version from 2020-01-01 stays as history: it is still primary but
        // ends on 2024-12-31, the day before the updatedate of 2025-01-01.
        DynamicObject[] former = new HRBaseServiceHelper("hrpi_depemp").query("isprimary,bsled", new QFilter[]{
                new QFilter("boid", "=", world.dep1), new QFilter("bsed", "=", TestData.date("2020-01-01")),
                new QFilter("iscurrentversion", "=", "0")});
        assertEquals("1", former[0].getString("isprimary"));
        assertEquals(TestData.date("2024-12-31"), former[0].getDate("bsled"));
    }

    @Test
    void aSwitchThatCannotBeMadeIsRefusedItemByItem() {
        EmploymentWorld world = new EmploymentWorld();

        // Code "201" refuses the call. Each refused item is reported in one message under its id,
        // prefixed by the key that named it (depempid or id). The items are dep3, rel2 with
        // updatedate 2020-06-01, the unknown id -1, and dep1, whose item carries no updatedate.
        Map<String, Object> refused = SERVICE.changePrimaryEmpPosOrgRel(Arrays.asList(
                map("depempid", world.dep3, "updatedate", "2025-01-01"),
                map("id", world.rel2, "updatedate", "2020-06-01"),
                map("depempid", -1L, "updatedate", "2025-01-01"),
                map("depempid", world.dep1)));
        assertEquals("201", refused.get("code"));
        String message = (String) refused.get("message");
        assertTrue(message.contains(world.dep3 + ":\"depemp-param is primary empPosOrgRel,\""), message);
        assertTrue(message.contains(world.rel2 + ":\"id-updatedate greater than no primary startdate,\""), message);
        assertTrue(message.contains("-1:\"depempid-query employee id is null,\""), message);
        assertTrue(message.contains(world.dep1 + ":\"depempid-query id is null,\""), message);

        // rel2 by id and dep2 by depempid name the same employee twice, so the call is refused and
        // rel1 stays primary.
        Map<String, Object> twice = SERVICE.changePrimaryEmpPosOrgRel(Arrays.asList(
                map("id", world.rel2, "updatedate", "2025-01-01"), map("depempid", world.dep2, "updatedate", "2025-01-01")));
        assertEquals("201", twice.get("code"));
        assertTrue(((String) twice.get("message")).contains("find same employee multiple param"));
        assertPrimary("hrpi_empposorgrel", world.rel1, "1", world.rel2, "0");
    }

    @Test
    void copyingPositionRelationsSavesNewVersionsOfTheAllowedFields() {
        EmploymentWorld world = new EmploymentWorld();

        // Each map names the relation by boId and carries the fields to copy into its new version.
        Map<String, Object> result = SERVICE.updatePosOrgRel(Arrays.asList(
                map("boId", world.rel2, "description", "Moved on", "position", world.pos3),
                map("boId", world.rel3, "number", world.number + ".R3b")));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        DynamicObject rel2 = current("hrpi_empposorgrel", world.rel2);
        assertEquals("Moved on", rel2.getString("description"));
        assertEquals(world.pos2, rel2.getLong("position_id"), "position is not among the fields copied from the request");
        assertEquals(world.number + ".R3b", current("hrpi_empposorgrel", world.rel3).getString("number"));
    }

    @Test
    void syncingARelationWritesItIntoItsAllRelationsRow() {
        EmploymentWorld world = new EmploymentWorld();
        // The current rel2 row is changed in memory only and passed in a collection.
        // syncEmpOrgRelToAll is expected to write it into all2.
        DynamicObject relation = current("hrpi_empposorgrel", world.rel2);
        relation.set("description", "Synced");
        relation.set("servicelength", new BigDecimal("5.5"));
        DynamicObjectCollection relations = new DynamicObjectCollection();
        relations.add(relation);

        SERVICE.syncEmpOrgRelToAll(relations);

        DynamicObject all = current("hrpi_emporgrelall", world.all2);
        assertEquals("Synced", all.getString("description"));
        assertEquals(0, new BigDecimal("5.5").compareTo(all.getBigDecimal("servicelength")));
        assertTrue(all.getBoolean("isinsystem"));
        // adminorg and position in the all-relations row hold the names of the referenced org and
        // position, built from the world's number.
        assertEquals(Arrays.asList("Sub " + world.number, "Position " + world.number + "2"),
                Arrays.asList(all.getString("adminorg"), all.getString("position")), "names of the references");
        // all1 is not in the collection and keeps an empty description.
        assertEquals("", current("hrpi_emporgrelall", world.all1).getString("description"));
    }

    @Test
    void reindexingSetsTheSortOfEachAssignmentByItsBoid() {
        EmploymentWorld world = new EmploymentWorld();
        // The map is keyed by depemp boid. dep2 is not in it and is expected to have sort 2
        // afterwards, while the listed assignments take 7 and 9.
        Map<Long, Object> sort = new HashMap<>();
        sort.put(world.dep1, 7);
        sort.put(world.dep3, 9);

        SERVICE.updateIndex(sort);

        assertEquals(7, current("hrpi_depemp", world.dep1).getInt("sort"));
        assertEquals(2, current("hrpi_depemp", world.dep2).getInt("sort"));
        assertEquals(9, current("hrpi_depemp", world.dep3).getInt("sort"));
    }

    /**
     * Compares both flags in one assertion with the entity number as the message, so a failure
     * shows which of the three entities differs.
     */
    private static void assertPrimary(String entityNumber, long formerBoid, String former, long otherBoid, String other) {
        assertEquals(Arrays.asList(former, other), Arrays.asList(current(entityNumber, formerBoid).getString("isprimary"),
                current(entityNumber, otherBoid).getString("isprimary")), entityNumber);
    }
}
