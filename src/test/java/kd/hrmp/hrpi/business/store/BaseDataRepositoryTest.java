/*
 * Checks repository lookups on base data owned by other applications. The first test reads rows
 * written by TestData.seedBaseData, whose ids 1010 and 1020 serve as both the keys asked for and
 * the values expected. The second saves a new level schema and a new grade schema, each with one
 * enabled and one disabled child, and expects the schema queries to return only the enabled
 * child's id.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HBSSBaseDataRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIJobRepository;

/**
 * HBSSBaseDataRepository and HRPIJobRepository over base data of other applications: the seeded
 * position types and labour relation statuses, and job levels and grades saved here.
 */
class BaseDataRepositoryTest {

    @Test
    void positionTypesAndLabourStatusesOfTheSeed() {
        // Provides the position type and labour relation status rows with ids 1010 and 1020 that
        // are queried below.
        TestData.seedBaseData();
        // The result is keyed by the requested position type id.
        Map<Long, DynamicObject> postTypes = HBSSBaseDataRepository.queryPosTypeAndCls(Arrays.asList(1010L, 1020L));
        assertEquals(1020L, postTypes.get(1020L).getLong("postcategory_id"));
        // In the seed, each labour relation status has a period id equal to its own id, so the
        // expected map sends each id to itself.
        Map<Long, Long> periods = new HashMap<>();
        periods.put(1010L, 1010L);
        periods.put(1020L, 1020L);
        assertEquals(periods, HBSSBaseDataRepository.queryLabStatusPrd(Arrays.asList(1010L, 1020L)));
        // Only 1010 is asked for, and the returned set holds the ids of the requested statuses
        // that are in a working state.
        Set<Long> working = HBSSBaseDataRepository.queryLaborrelstatusWorkingState(Collections.singletonList(1010L));
        assertTrue(working.contains(1010L) && !working.contains(1020L));
    }

    @Test
    void enabledJobLevelsAndGradesOfASchema() {
        // A new schema for each run keeps levels saved by other runs out of the query, which
        // filters by schema.
        long levelSchema = StoreRows.save("hbjm_joblevelscmhr", "number", StoreRows.unique("LS")).getLong("id");
        long enabledLevel = StoreRows.save("hbjm_joblevelhr", "number", StoreRows.unique("L"), "joblevelscm", levelSchema,
                "enable", "1").getLong("id");
        // A disabled level under the same schema; the query must leave it out.
        StoreRows.save("hbjm_joblevelhr", "number", StoreRows.unique("L"), "joblevelscm", levelSchema, "enable", "0");
        // StoreRows.ids turns the returned rows into their ids, and the comparison is against a
        // one-element list.
        assertEquals(Collections.singletonList(enabledLevel),
                StoreRows.ids(HRPIJobRepository.queryEnableJobLevelByScm(Collections.singletonList(levelSchema))));
        // Grades follow the same pattern as levels, under a schema of their own.
        long gradeSchema = StoreRows.save("hbjm_jobgradescmhr", "number", StoreRows.unique("GS")).getLong("id");
        long enabledGrade = StoreRows.save("hbjm_jobgradehr", "number", StoreRows.unique("G"), "jobgradescm", gradeSchema,
                "enable", "1").getLong("id");
        StoreRows.save("hbjm_jobgradehr", "number", StoreRows.unique("G"), "jobgradescm", gradeSchema, "enable", "0");
        assertEquals(Collections.singletonList(enabledGrade),
                StoreRows.ids(HRPIJobRepository.queryEnableJobGradeByScm(Collections.singletonList(gradeSchema))));
    }
}
