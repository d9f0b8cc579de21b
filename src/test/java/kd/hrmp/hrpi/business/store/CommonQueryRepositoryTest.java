/*
 * Checks CommonQueryRepository, RepositoryUtil and HRPIPersonReviseLogRepository on the history
 * rows of one hrpi_depemp assignment. saveRows revises the assignment's current version through
 * HisModelController, and the tests count four rows that share its business object id: the current
 * row, two versions, and the former content of the revised version with status "-4". The tests
 * then query by id, business object id, source version id and history id, and check
 * RepositoryUtil's field selection, its KDBizException on an unknown field, and how it groups rows
 * by key.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.CommonQueryRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonReviseLogRepository;
import kd.hrmp.hrpi.business.domian.repository.RepositoryUtil;

/**
 * CommonQueryRepository, RepositoryUtil and HRPIPersonReviseLogRepository over an assignment with
 * two versions whose current one was revised.
 */
class CommonQueryRepositoryTest {

    private static final CommonQueryRepository REPOSITORY = CommonQueryRepository.getInstance();

    /**
     * An ordered set, so the select list keeps this column order.
     */
    private static final Set<String> COLUMNS = new LinkedHashSet<>(Arrays.asList("id", "boid", "number", "datastatus"));

    private static PersonWorld world;

    private static long effectiveVersion;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        // The current row's sourcevid is the version in effect; it is kept before the revision.
        DynamicObject revised = PersonWorld.current("hrpi_depemp", world.depemp);
        effectiveVersion = revised.getLong("sourcevid");
        // Only the number changes, so the revised row can be told apart from the former content.
        revised.set("number", world.number + "-revised");
        HisVersionReviseParamBo param = new HisVersionReviseParamBo();
        param.setEntityNumber("hrpi_depemp");
        param.setReviseDys(new DynamicObject[]{revised});
        // "200" marks a successful revision; every later test relies on it.
        assertEquals("200", HisModelController.getInstance().reviseVersion(param).getCode());
    }

    @Test
    void rowsByIdBusinessObjectAndRevisedVersion() {
        Set<Long> ids = Collections.singleton(world.depemp);
        // The lookup by id reads the current row, which shows the revised number.
        assertEquals(world.number + "-revised", REPOSITORY.queryColsInfoByIds("hrpi_depemp", COLUMNS, ids)[0]
                .getString("number"));
        assertEquals(world.person, REPOSITORY.loadInfoById("hrpi_depemp", world.depemp).getLong("person_id"));
        assertEquals(1, REPOSITORY.loadInfoByIds("hrpi_depemp", ids).length);
        assertEquals(4, REPOSITORY.queryColsInfoByFilter("hrpi_depemp", COLUMNS,
                new QFilter("boid", "=", world.depemp)).length, "the current row, two versions and the former content");
        // By business object id, only the version in effect comes back.
        DynamicObject[] inEffect = REPOSITORY.queryInfoByBoId("hrpi_depemp", COLUMNS, world.depemp);
        assertEquals(Collections.singletonList(effectiveVersion), StoreRows.ids(inEffect));
        // The former content points at the revised version through its source version id, keeps
        // the old number and has status "-4".
        DynamicObject[] former = REPOSITORY.queryInfoBySourceVId("hrpi_depemp", COLUMNS, effectiveVersion);
        assertEquals(1, former.length);
        assertEquals("-4", former[0].getString("datastatus"));
        assertEquals(world.number, former[0].getString("number"));
        assertEquals(effectiveVersion, REPOSITORY.queryDataByHisId("hrpi_depemp", effectiveVersion).getLong("id"));
    }

    @Test
    void repositoryUtilSelectsAllFieldsButTheIgnoredAndHidesFailures() {
        QFilter[] mine = new QFilter("boid", "=", world.depemp).toArray();
        // "bsed desc" puts the row with the latest start date first.
        DynamicObject[] ordered = RepositoryUtil.getDynamicObjectCollection("hrpi_depemp", mine, "bsed desc");
        assertEquals(4, ordered.length);
        assertEquals(TestData.date("2023-01-01"), ordered[0].getDate("bsed"));
        // The set names fields to leave out: number is missing, while other fields such as the
        // person are loaded.
        DynamicObject one = RepositoryUtil.getDynamicObject(new HashSet<>(Collections.singleton("number")), "hrpi_depemp",
                new QFilter("id", "=", world.depemp).toArray());
        assertFalse(one.containsProperty("number"));
        assertEquals(world.person, one.getLong("person_id"));
        // An unknown field name surfaces as KDBizException from both the plain and the
        // original-row methods.
        assertThrows(KDBizException.class, () -> RepositoryUtil.getDynamicObjectCollection("nosuchfield", "hrpi_depemp", mine));
        assertThrows(KDBizException.class, () -> RepositoryUtil.getOrigDynamicObjectCollection("nosuchfield", null,
                "hrpi_depemp", mine, null));

        Map<String, Map<Long, DynamicObject>> result = new HashMap<>();
        // Groups the rows under the entity number and then by their boid value. All four rows
        // share one boid, so a single key remains.
        RepositoryUtil.wrapResultFromSources(result, ordered, "hrpi_depemp", "boid");
        assertEquals(Collections.singleton(world.depemp), result.get("hrpi_depemp").keySet());
        assertEquals(ordered[3], result.get("hrpi_depemp").get(world.depemp), "the last row of a key wins");
    }

    @Test
    void reviseLogsById() {
        HRPIPersonReviseLogRepository logs = HRPIPersonReviseLogRepository.getInstance();
        DynamicObject record = StoreRows.save("hrpi_reviserecord", "revisenumber", world.number, "recorddate", "2024-01-01");
        DynamicObject log = StoreRows.save("hrpi_reviselog", "reviserecord", record.getLong("id"),
                "revisenumber", world.number, "revisedate", "2024-01-02");
        assertEquals(world.number, logs.loadDynById("hrpi_reviselog", log.getLong("id")).getString("reviserecord.revisenumber"));
        // The list also holds the record's id, which is not a log id, and only the log comes back.
        assertEquals(Collections.singletonList(log.getLong("id")), StoreRows.ids(logs.loadDynArrByIds("hrpi_reviselog",
                Arrays.asList(log.getLong("id"), record.getLong("id")))));
    }
}
