/*
 * Builds four objects, an organisation, a position, a standard position and a job, each with a
 * version up to 2023-12-31, a version from 2024-01-01 and a current row whose id is the business
 * object id. It looks them up through two services that share the name HbpmServiceImpl: the domain
 * one, which answers version ids by business object id, and the external one, which answers
 * version rows and maps. The lookups are made at dates on either side of the change. The tests
 * also check that null and 0 ids give nothing and are removed from the list the caller passed in.
 */
package kd.hrmp.hrpi.business.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.SeedRows;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.external.impl.HbpmServiceImpl;

/**
 * The version ids and versions of organisations, positions, standard positions
 * and jobs, looked up in the applications that keep them, for an organisation, position, standard
 * position and job that each changed on 2024-01-01.
 */
class VersionLookupTest {

    /**
     * These dates lie on either side of the change on 2024-01-01.
     */
    private static final Date BEFORE_THE_CHANGE = TestData.date("2023-06-30");

    private static final Date AFTER_THE_CHANGE = TestData.date("2024-06-30");

    private static ChangedObject org;

    private static ChangedObject position;

    private static ChangedObject stdPosition;

    private static ChangedObject job;

    /**
     * A business object with the version in effect up to 2023-12-31 and the one from 2024-01-01.
     */
    private static final class ChangedObject {

        final long boid;

        /**
         * Id of the version up to 2023-12-31, stored with datastatus "2".
         */
        final long earlier;

        /**
         * Id of the version from 2024-01-01, stored with datastatus "1".
         */
        final long later;

        ChangedObject(String entityNumber) {
            boid = ORM.create().genLongId(entityNumber);
            // One unique number is shared by all three rows, so they read as one object.
            String number = SeedRows.unique("VL");
            earlier = version(entityNumber, boid, number, "2000-01-01", "2023-12-31", "2");
            later = version(entityNumber, boid, number, "2024-01-01", "2999-12-31", "1");
            // The current row takes the boid as its id and repeats the later version's dates.
            SeedRows.save(entityNumber, "id", boid, "boid", boid, "iscurrentversion", Boolean.TRUE, "datastatus", "1",
                    "bsed", "2024-01-01", "bsled", "2999-12-31", "number", number, "name", number);
        }

        private static long version(String entityNumber, long boid, String number, String bsed, String bsled,
                                    String dataStatus) {
            // The id that SeedRows.save returns is the version id that the tests compare against.
            return SeedRows.save(entityNumber, "boid", boid, "iscurrentversion", Boolean.FALSE,
                    "datastatus", dataStatus, "bsed", bsed, "bsled", bsled, "number", number, "name", number);
        }
    }

    @BeforeAll
    static void saveChangedObjects() {
        TestData.seedBaseData();
        org = new ChangedObject("haos_adminorghr");
        position = new ChangedObject("hbpm_positionhr");
        stdPosition = new ChangedObject("hbpm_stposition");
        job = new ChangedObject("hbjm_jobhr");
    }

    @Test
    void domainLookupsGiveTheVersionIdInEffectAtTheDate() {
        // The name is written in full because the import already binds HbpmServiceImpl to the
        // external service.
        kd.hrmp.hrpi.business.domian.service.impl.HbpmServiceImpl hbpm =
                kd.hrmp.hrpi.business.domian.service.impl.HbpmServiceImpl.getInstance();

        // A mutable list holding a null, because the lookup removes empty ids from the caller's
        // list.
        List<Long> orgIds = new ArrayList<>(Arrays.asList(org.boid, null));
        assertEquals(Collections.singletonMap(org.boid, org.earlier), hbpm.getAdminOrgHis(orgIds, BEFORE_THE_CHANGE));
        assertEquals(Collections.singletonList(org.boid), orgIds, "the empty id is dropped from the caller's list");
        assertEquals(Collections.singletonMap(position.boid, position.earlier),
                hbpm.getPosHis(ids(position.boid), BEFORE_THE_CHANGE));
        assertEquals(Collections.singletonMap(stdPosition.boid, stdPosition.earlier),
                hbpm.getStdPosHis(ids(stdPosition.boid), BEFORE_THE_CHANGE));
        assertEquals(Collections.singletonMap(job.boid, job.earlier), hbpm.getJobHis(ids(job.boid), BEFORE_THE_CHANGE));

        // The single-id lookups answer the version in effect today, the later one.
        assertEquals(org.later, (long) hbpm.getAdminOrgHis(org.boid), "today's version");
        assertEquals(position.later, (long) hbpm.getPosHis(position.boid));
        assertEquals(stdPosition.later, (long) hbpm.getStdPosHis(stdPosition.boid));
        assertEquals(job.later, (long) hbpm.getJobHis(job.boid));
        // An unknown id and a null id both answer 0.
        assertEquals(0L, (long) hbpm.getJobHis(job.later + 1_000_000L), "an unknown job");
        // The cast selects the single-id Long overload.
        assertEquals(0L, (long) hbpm.getAdminOrgHis((Long) null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void externalLookupsAnswerTheVersionsOfOtherApplications() {
        IHbpmService hbpm = HbpmServiceImpl.getInstance();

        // The 0 id is dropped, and the answer is keyed by the boid as a String, with the version
        // id under "vid".
        Map<String, Map<String, Object>> orgs = hbpm.getAdminOrgHis(ids(org.boid, 0L), BEFORE_THE_CHANGE);
        assertEquals(org.earlier, orgs.get(String.valueOf(org.boid)).get("vid"));
        assertEquals(1, orgs.size());

        Map<Long, List<Map<String, Object>>> positions = (Map<Long, List<Map<String, Object>>>) hbpm
                .getPositionHisVersion(ids(position.boid), BEFORE_THE_CHANGE, AFTER_THE_CHANGE).get("data");
        // Over a range that spans the change, both versions are answered, the earlier first.
        assertEquals(Arrays.asList(position.earlier, position.later),
                positions.get(position.boid).stream().map(row -> row.get("id")).collect(Collectors.toList()));

        List<Map<String, Object>> stdPositions = (List<Map<String, Object>>) hbpm
                .getStandardPositionHisVersion(ids(stdPosition.boid), BEFORE_THE_CHANGE).get("data");
        assertEquals(stdPosition.earlier, stdPositions.get(0).get("id"));
        List<Map<String, Object>> jobs = (List<Map<String, Object>>) hbpm
                .getJobHisVersion(ids(job.boid), AFTER_THE_CHANGE).get("data");
        assertEquals(job.later, jobs.get(0).get("id"));

        // With only empty ids, the answer is empty and the caller's list ends up empty as well.
        List<Long> onlyEmpty = ids(0L, null);
        assertTrue(hbpm.getAdminOrgHis(onlyEmpty, BEFORE_THE_CHANGE).isEmpty());
        assertTrue(onlyEmpty.isEmpty(), "the empty ids are dropped from the caller's list");
    }

    private static List<Long> ids(Long... ids) {
        // An ArrayList, so the lookups can remove ids from it.
        return new ArrayList<>(Arrays.asList(ids));
    }
}
