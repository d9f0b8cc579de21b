/*
 * Checks which user ids the workflow service returns as participants for each relation type, over
 * its own SuperiorWorld. Each call passes Ben as the bill's person and puts the ids the relation
 * needs under a parameter key: "adminorg", "person" or "depemp". The answers are user ids, so
 * members are mapped through their user field, and results are compared as sets, so order and
 * repeats do not matter.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IWorkFlowService;
import kd.hrmp.hrpi.business.domian.service.impl.SuperiorWorld.Member;
import kd.hrmp.hrpi.common.enums.RelationType;

/**
 * The users a workflow takes as participants for each relation type, through
 * HRPIServiceFactory.workFlowService, the superior rules that SuperiorRuleConfig names and the
 * person-user relations.
 */
class WorkFlowServiceImplTest {

    private static SuperiorWorld world;

    private final IWorkFlowService service = HRPIServiceFactory.workFlowService;

    @BeforeAll
    static void buildWorld() {
        // This base lies 10,000,000,000 above QueryByOrgServiceImplTest's base, far more than the
        // largest offset a world adds, so the two worlds share no id.
        world = new SuperiorWorld(6_160_000_000_000L);
    }

    @Test
    void leadersAreTheMainChargePersonsOfTheOrganisationOrOfTheOneAbove() {
        // Research's main charge person is Ann and HR's is Eve.
        assertEquals(users(world.ann, world.eve), participants(RelationType.LEADER, "adminorg",
                Arrays.asList(world.research, world.hr)));
        // One level up: Research's parent is the company, whose main charge person is Eve.
        assertEquals(users(world.eve), participants(RelationType.SUPERIOR_LEADER, "adminorg",
                Collections.singletonList(world.research)));
        // the organisation may come as a base-data object, as a form hands it over
        Map<String, Object> params = new HashMap<>();
        // A loaded DynamicObject of HR stands in place of a bare id and must still lead to HR's
        // charge person, Eve.
        params.put("adminorg", BusinessDataServiceHelper.loadSingle(world.hr, "haos_adminorghr"));
        assertEquals(users(world.eve), new HashSet<>(service.getEmpsuprel(persons(world.dan), "bill-1",
                "hrpi_person", params, RelationType.LEADER)));
    }

    @Test
    void superiorsComeFromEachSuperiorRule() {
        // Ben's superior by reporting relation is Ann, Cid's by work role Dan, Dan's by department
        // charge Eve, Ann's by the charge of the cooperating organisation Eve
        assertEquals(users(world.ann, world.dan, world.eve), participants(RelationType.SUPERIOR, "person",
                persons(world.ben, world.cid, world.dan)));
        // By assignment: Ann's only superior is Eve, through the company that Research cooperates
        // with.
        assertEquals(users(world.eve), participants(RelationType.SUPERIOR, "depemp",
                Collections.singletonList(world.ann.depemp)));
        // the superior of Cid's superior Dan is Eve
        assertEquals(users(world.eve), participants(RelationType.INDIRECT_SUPERIOR, "person", persons(world.cid)));
    }

    @Test
    void indirectSuperiorsAreThoseOfTheGivenDate() {
        Map<String, Object> params = new HashMap<>();
        params.put("person", persons(world.cid));
        // A day before every assignment starts, so none of Cid's relations is in force yet.
        params.put("date", "2023-06-01");

        assertTrue(service.getEmpsuprel(persons(world.ben), "bill-1", "hrpi_person", params,
                RelationType.INDIRECT_SUPERIOR).isEmpty(), "no superiors before the world began");
    }

    @Test
    void nothingIsAskedWithoutPersonsOrParameters() {
        // An empty person list gives nothing, even when the parameters name a person.
        assertTrue(service.getEmpsuprel(Collections.emptyList(), "bill-1", "hrpi_person",
                Collections.singletonMap("person", persons(world.ben)), RelationType.SUPERIOR).isEmpty());
        // Empty parameters give nothing, even when a person is given.
        assertTrue(service.getEmpsuprel(persons(world.ben), "bill-1", "hrpi_person", new HashMap<>(),
                RelationType.SUPERIOR).isEmpty());
    }

    /**
     * Ben is always the bill's person; the ids that decide the answer come only through params
     * under the given key.
     */
    private Set<Long> participants(RelationType relationType, String key, List<Long> ids) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, ids);
        return new HashSet<>(service.getEmpsuprel(persons(world.ben), "bill-1", "hrpi_person", params, relationType));
    }

    /**
     * A List, because both the service and the parameter values take lists.
     */
    private static List<Long> persons(Member... members) {
        return Arrays.stream(members).map(member -> member.person).collect(Collectors.toList());
    }

    private static Set<Long> users(Member... members) {
        return Arrays.stream(members).map(member -> member.user).collect(Collectors.toSet());
    }
}
