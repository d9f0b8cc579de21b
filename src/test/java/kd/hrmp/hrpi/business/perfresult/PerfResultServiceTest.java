/*
 * Checks the performance-result service's sync and per-employee query. sysPerfResult takes rows as
 * maps, and a later sync for a boid replaces all of that boid's earlier rows, current and history
 * alike. queryPerfResultByEmployee filters on the version flag: false returns current versions,
 * true returns history versions. Results are compared through ids, which sorts them, so the order
 * in which the service returns them does not matter.
 */
package kd.hrmp.hrpi.business.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.domian.service.IPerfResultService;
import kd.hrmp.hrpi.business.domian.service.impl.PerfResultServiceImpl;

/**
 * Performance results synchronised per business object and read per employee, current
 * or history versions.
 */
class PerfResultServiceTest {

    private static final IPerfResultService SERVICE = PerfResultServiceImpl.getInstance();

    @Test
    void syncReplacesTheResultsOfEachBusinessObject() {
        // Ids come from genLongId, and the expected lists are in generation order, so the test
        // relies on later ids being larger.
        long ann = ORM.create().genLongId("hrpi_employee");
        long bob = ORM.create().genLongId("hrpi_employee");
        long annResult = ORM.create().genLongId("hrpi_perfresult");
        long bobResult = ORM.create().genLongId("hrpi_perfresult");
        long annEarlier = ORM.create().genLongId("hrpi_perfresult");

        // annResult and annEarlier share boid annResult: a current and a history version of one
        // business object.
        assertTrue(SERVICE.sysPerfResult(new ArrayList<>(Arrays.asList(
                result(annResult, annResult, ann, true), result(annEarlier, annResult, ann, false),
                result(bobResult, bobResult, bob, true)))));

        assertEquals(Arrays.asList(annResult, bobResult), ids(SERVICE.queryPerfResultByEmployee(Arrays.asList(ann, bob), false)));
        assertEquals(Collections.singletonList(annEarlier), ids(SERVICE.queryPerfResultByEmployee(Arrays.asList(ann, bob), true)));
        // With null as the version flag, bob's row is still found, and it carries init status 2
        // although result() never set that field.
        assertEquals("2", SERVICE.queryPerfResultByEmployee(Collections.singletonList(bob), null).get(0).getString("initstatus"));

        long annResync = ORM.create().genLongId("hrpi_perfresult");
        // Re-syncing boid annResult with only annResync removes both annResult and annEarlier.
        SERVICE.sysPerfResult(Collections.singletonList(result(annResync, annResult, ann, true)));

        assertEquals(Arrays.asList(bobResult, annResync), ids(SERVICE.queryPerfResultByEmployee(Arrays.asList(ann, bob), false)));
        assertTrue(SERVICE.queryPerfResultByEmployee(Collections.singletonList(ann), true).isEmpty(),
                "the earlier version went with its business object");
        // An empty employee list gives an empty result.
        assertTrue(SERVICE.queryPerfResultByEmployee(new ArrayList<>(), false).isEmpty());
    }

    /**
     * A result row of the business object for the employee, current or history version, in effect.
     */
    private static Map<String, Object> result(long id, long boid, long employee, boolean current) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("boid", boid);
        row.put("employee", employee);
        row.put("iscurrentversion", current);
        row.put("datastatus", "1");
        return row;
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Sorted ascending, so the assertions can compare against fixed lists.
        return rows.stream().map(row -> row.getLong("id")).sorted().collect(Collectors.toList());
    }
}
