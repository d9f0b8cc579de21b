/*
 * Checks how saving new labour relations through the generic write engine moves the islatestrecord
 * mark among one person's relations. Each test seeds base data, then loads a person and a first
 * relation marked latest from JSON through Seeds.load. It saves relations built by relation() with
 * TestData.genericSave, then reloads each one by id through latest() to read the stored mark. Each
 * test uses its own range of fixed ids, so their rows don't meet.
 */
package kd.hrmp.hrpi.business.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Seeds;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * The latest-record mark of a person's labour relations as a batch save keeps it: a relation
 * starting after the person's latest one takes the mark over, one starting before does not.
 */
class CustomRuleUtilTest {

    /**
     * The person of the first test; save() always attaches new relations to it.
     */
    private static final long PERSON = 7_189_100_000_001L;

    /**
     * Id of the seeded relation that starts marked latest.
     */
    private static final long FIRST = 7_189_100_000_021L;

    /**
     * Shared loader used both to read the mark and to copy the seeded relation in the second test.
     */
    private static final HRBaseServiceHelper RELATIONS = new HRBaseServiceHelper("hrpi_empentrel");

    @Test
    void aLaterRelationTakesTheLatestMarkOverAndAnEarlierOneLeavesIt() {
        TestData.seedBaseData();
        // Feature.OrderedField keeps the entities in the order written, so the person comes before
        // the employee and relation rows that refer to it.
        Seeds.load(JSON.parseObject("{\"hrpi_person\": [{\"id\": " + PERSON + ", \"number\": \"CRU001\", \"name\": \"Cru\"}],"
                + "\"hrpi_employee\": [{\"id\": 7189100000011, \"person\": " + PERSON + ", \"empnumber\": \"CRU001\"}],"
                + "\"hrpi_empentrel\": [{\"id\": " + FIRST + ", \"person\": " + PERSON + ", \"employee\": 7189100000011,"
                + " \"empnumber\": \"CRU001\", \"startdate\": \"2020-01-01\", \"enddate\": \"2999-12-31\", \"businessstatus\": \"1\","
                + " \"islatestrecord\": true, \"laborrelstatus\": 1010, \"labrelstatusprd\": 1010}]}", Feature.OrderedField));

        // It starts in 2024, after FIRST's 2020 start, so the mark moves from FIRST to it.
        long later = save(7_189_100_000_022L, "2024-01-01");
        assertTrue(latest(later));
        assertFalse(latest(FIRST));

        // It starts in 2018, before the 2024 relation that now holds the mark, so the mark stays
        // where it is.
        long earlier = save(7_189_100_000_023L, "2018-01-01");
        assertFalse(latest(earlier));
        assertTrue(latest(later));
    }

    @Test
    void aLaterRelationSavedWithAChangeOfTheLatestOneTakesTheLatestMarkOver() {
        TestData.seedBaseData();
        long person = 7_189_100_000_101L;
        long first = 7_189_100_000_121L;
        Seeds.load(JSON.parseObject("{\"hrpi_person\": [{\"id\": " + person + ", \"number\": \"CRU101\", \"name\": \"Cru\"}],"
                + "\"hrpi_empentrel\": [{\"id\": " + first + ", \"person\": " + person + ", \"employee\": 7189100000111,"
                + " \"empnumber\": \"CRU101\", \"startdate\": \"2020-01-01\", \"enddate\": \"2999-12-31\", \"businessstatus\": \"1\","
                + " \"islatestrecord\": true, \"laborrelstatus\": 1010, \"labrelstatusprd\": 1010}]}", Feature.OrderedField));
        // A copy of the seeded latest relation, given a new id and a last work date, so the batch
        // also carries a change of that relation.
        DynamicObject change = RELATIONS.loadSingle(first);
        change.set("id", 7_189_100_000_122L);
        change.set("lastworkdate", TestData.date("2023-12-31"));
        DynamicObject later = relation(7_189_100_000_123L, person, "2024-01-01");
        // Both rows share hrpi_empentrel's type, so one collection holds them for a single save.
        DynamicObjectCollection rows = new DynamicObjectCollection(later.getDynamicObjectType(), null);
        rows.add(change);
        rows.add(later);

        TestData.genericSave(rows);

        // The new 2024 relation holds the mark even though a change of the old latest one was
        // saved in the same batch.
        assertTrue(latest(later.getLong("id")));
        // The stored seed row (id 121) has lost the mark; the change row (id 122) is not checked.
        assertFalse(latest(first));
    }

    /**
     * Saves a new relation of the person starting on the date through the generic write engine.
     */
    private static long save(long id, String startDate) {
        DynamicObject relation = relation(id, PERSON, startDate);
        // genericSave takes a collection, so the single relation is wrapped in one.
        DynamicObjectCollection rows = new DynamicObjectCollection(relation.getDynamicObjectType(), null);
        rows.add(relation);
        TestData.genericSave(rows);
        // The id was set before saving, so it is returned as given without being read back.
        return id;
    }

    /**
     * A new relation of the person starting on the date, not saved.
     */
    private static DynamicObject relation(long id, long person, String startDate) {
        DynamicObject relation = EntityMetadataCache.getDataEntityType("hrpi_empentrel").createInstance();
        relation.set("id", id);
        relation.set("person", person);
        // The relation's own id doubles as its employee id, so each new relation has a distinct
        // employee.
        relation.set("employee", id);
        // Example: id 7189100000022 gives CRU7189100000022, an employee number unlike the seeded
        // CRU001.
        relation.set("empnumber", "CRU" + id);
        relation.set("laborrelstatus", 1010L);
        relation.set("labrelstatusprd", 1010L);
        relation.set("businessstatus", "1");
        relation.set("startdate", TestData.date(startDate));
        // The same open end date as the seeded relation, so only the start dates tell the
        // relations apart.
        relation.set("enddate", TestData.date("2999-12-31"));
        return relation;
    }

    private static boolean latest(long relationId) {
        // Reloads the row by id, so it reads the mark as stored after the save, not the value held
        // in memory.
        return RELATIONS.loadSingle(relationId).getBoolean("islatestrecord");
    }
}
