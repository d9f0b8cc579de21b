/*
 * Checks the organisation query service against one SuperiorWorld built before all tests. Members
 * are turned into sets of person ids, and each test compares the service's maps or rows with the
 * sets that the world's assignments imply. The world's base id keeps its rows apart from every
 * other test class's rows, so the assertions can require exact sets.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IQueryByOrgService;
import kd.hrmp.hrpi.business.domian.service.impl.SuperiorWorld.Member;

/**
 * The persons of organisations, positions and duty work roles, and the head counts with
 * the main charge persons, through HRPIServiceFactory.orgQueryService.
 */
class QueryByOrgServiceImplTest {

    /**
     * Post type for calls that do not filter. The checks below expect "1" to let every assignment
     * through, while any other value must match the assignment's own post type.
     */
    private static final String ANY_POST_TYPE = "1";

    private static SuperiorWorld world;

    private final IQueryByOrgService service = HRPIServiceFactory.orgQueryService;

    @BeforeAll
    static void buildWorld() {
        // Every world id derives from this base. For example, the company is base + 1, Research
        // base + 2 and HR base + 3, and Ann's person id is base + 101.
        world = new SuperiorWorld(6_150_000_000_000L);
    }

    @Test
    void usersOfOrganisationsWithOrWithoutTheirSubordinates() {
        List<Long> company = Collections.singletonList(world.company);
        // Without subordinates, only Eve is counted, because she is the only member assigned to
        // the company itself.
        Map<Long, Set<Long>> direct = service.getAllUsersOfOrg(ANY_POST_TYPE, company, false);
        assertEquals(Collections.singletonMap(world.company, persons(world.eve)), direct);

        // With subordinates, the map also gets an entry for each organisation below: Research with
        // its four engineers and its manager's team, and HR with Dan.
        Map<Long, Set<Long>> withSub = service.getAllUsersOfOrg(ANY_POST_TYPE, company, true);
        assertEquals(persons(world.ann, world.ben, world.cid, world.fay), withSub.get(world.research));
        assertEquals(persons(world.dan), withSub.get(world.hr));
        assertEquals(persons(world.eve), withSub.get(world.company));

        // a post type other than "1" must be the assignment's
        assertEquals(persons(world.dan), service.getAllUsersOfOrg("1010_S", Collections.singletonList(world.hr), false)
                .get(world.hr));
        // No HR assignment has this post type, so HR is left out of the map entirely rather than
        // mapped to an empty set.
        assertTrue(service.getAllUsersOfOrg("1020_S", Collections.singletonList(world.hr), false).isEmpty());
        // The org-team variant gives HR the same persons as the organisation variant.
        assertEquals(persons(world.dan), service.getAllUsersOfOrgteam(ANY_POST_TYPE,
                Collections.singletonList(world.hr), false).get(world.hr));
    }

    @Test
    void usersOfPositionsAndDutyWorkRoles() {
        // Ben, Cid and Fay share the engineer position (base + 12), so that one key must hold all
        // three of them.
        List<Long> positions = Arrays.asList(world.ann.position, world.ben.position);
        Map<Long, Set<Long>> byPosition = service.getAllUsersOfPosition(ANY_POST_TYPE, positions);
        assertEquals(persons(world.ann), byPosition.get(world.ann.position));
        assertEquals(persons(world.ben, world.cid, world.fay), byPosition.get(world.ben.position));
        // an assignment's duty work role is its position
        assertEquals(byPosition, service.getAllUsersOfDutyworkroles(ANY_POST_TYPE, positions));
        // An empty position list gives an empty map rather than an error.
        assertTrue(service.getAllUsersOfPosition(ANY_POST_TYPE, Collections.emptyList()).isEmpty());
    }

    @Test
    void personsOfOrganisationsNowAndOnADay() {
        // A null date asks for today's assignments; one row per assignment comes back, and these
        // tests read its keys person, count, number and id.
        List<Map<String, Object>> now = service.getPersonByOrgs(Arrays.asList(world.research, world.hr), null);
        assertEquals(persons(world.ann, world.ben, world.cid, world.fay, world.dan), values(now, "person"));
        // The cast unboxes the row's Long, so the == compares values rather than references.
        Map<String, Object> dan = now.stream().filter(row -> world.dan.person == (Long) row.get("person"))
                .findFirst().get();
        // Dan is HR's only member, so his row's count is 1.
        assertEquals(1, dan.get("count"));
        // The number is the person number the world saved, "SW" followed by the person id.
        assertEquals("SW" + world.dan.person, dan.get("number"));
        // The row's id is the assignment (depemp) id, not the person id.
        assertEquals(world.dan.depemp, dan.get("id"));
        // A day before every assignment starts finds nobody.
        assertTrue(service.getPersonByOrgs(Collections.singletonList(world.hr), TestData.date("2023-12-31")).isEmpty(),
                "the assignments start on 2024-01-01");
        // The org-team query on a later day must name the same Research persons as the
        // organisation query does today.
        assertEquals(values(service.getPersonByOrgs(Collections.singletonList(world.research), null), "person"),
                values(service.getPersonByOrgteams(Collections.singletonList(world.research),
                        TestData.date("2025-01-01")), "person"));

        // Research's count is 4: Ann, Ben, Cid and Fay.
        Map<String, Object> active = service.getActivePersonByOrg(world.research);
        assertEquals(4, active.get("count"));
        // company + 99 is used by no row of the world, so the answer is a count of 0 and nothing
        // else.
        assertEquals(Collections.singletonMap("count", 0), service.getActivePersonByOrgteam(world.company + 99));
    }

    @Test
    void headCountsCarryTheMainChargePersons() {
        List<Long> orgs = Arrays.asList(world.research, world.hr);
        // Collectors.toMap throws on a repeated key, so this also requires exactly one row per
        // organisation.
        List<Map<String, Object>> rows = service.getPersonCountAndChargeInfo(orgs, null);
        Map<Long, Map<String, Object>> byOrg = rows.stream()
                .collect(Collectors.toMap(row -> (Long) row.get("adminorg"), row -> row));
        assertEquals(world.ann.person, byOrg.get(world.research).get("person"));
        assertEquals(4, byOrg.get(world.research).get("count"));
        // HR's charge person is Eve even though she works in the company, while HR's count covers
        // only Dan.
        assertEquals(world.eve.person, byOrg.get(world.hr).get("person"));
        assertEquals(1, byOrg.get(world.hr).get("count"));
        assertEquals("1", byOrg.get(world.hr).get("businessstatus"));
        // The charge-only query must give one row per organisation, just as the count query does.
        assertEquals(rows.size(), service.getPersonChargeInfo(orgs, null).size());

        // research + 90 is not a world organisation, so there is no row for it at all.
        assertTrue(service.getPersonChargeInfo(Collections.singletonList(world.research + 90), null).isEmpty(),
                "neither a charge person nor anybody works there");
    }

    /**
     * A HashSet, so that equality with the service's sets ignores order.
     */
    private static Set<Long> persons(Member... members) {
        return Arrays.stream(members).map(member -> member.person).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Collects one key's values across all rows; the same value in two rows counts once.
     */
    private static Set<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toSet());
    }
}
