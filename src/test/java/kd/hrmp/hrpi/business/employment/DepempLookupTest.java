/*
 * Checks the depemp service's assignment lookups against one EmploymentWorld, built before the
 * first test and only read by all five tests. Each test calls the service and casts the untyped
 * "data" entry of the reply to the shape that lookup returns. It then compares ids, sorted by the
 * helpers at the end wherever the service's row order is not under test. Grouped replies are keyed
 * by the values sent in the request, so the world's fresh ids and numbers pick out its rows among
 * any other data in the store.
 */
package kd.hrmp.hrpi.business.employment;

import static kd.hrmp.hrpi.business.employment.EmploymentWorld.ids;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IDepempService;

/**
 * The assignment lookups of the depemp service, by id, organisation, position, role,
 * person, user and employee number, paged and not, and the requests they refuse.
 */
class DepempLookupTest {

    /**
     * One service instance from the factory, shared by every test.
     */
    private static final IDepempService<DynamicObject> SERVICE = HRPIServiceFactory.depempService;

    private static EmploymentWorld world;

    @BeforeAll
    static void saveWorld() {
        world = new EmploymentWorld();
    }

    @Test
    void lookupsByAssignmentIdReadItsCurrentRows() {
        // Assignment numbers are the world number plus ".D" and the assignment's suffix, so dep1
        // reads back as number + ".D1".
        assertEquals(world.number + ".D1", SERVICE.getDepemp(world.dep1).getString("number"));
        // The reply maps fixed key names to ids; the assertion reads person, employee and
        // assignment back in one list.
        Map<String, Long> modelIds = SERVICE.getDepempIds(world.dep1);
        assertEquals(Arrays.asList(world.person1, world.employee1, world.dep1),
                Arrays.asList(modelIds.get("person_id"), modelIds.get("employee_id"), modelIds.get("depemp_id")));
        assertEquals(world.rel1, SERVICE.getEmpOrgrel(world.dep1).getLong("id"));
        // dep2 is employee 1's non-primary assignment, and it still resolves to its own relation,
        // rel2.
        assertEquals(world.rel2, SERVICE.getDataEmpOrgrel(world.dep2).getLong("id"));
        // One relation per assignment: dep1 gives rel1 and dep3 gives rel3; sorting keeps the
        // check independent of return order.
        assertEquals(Arrays.asList(world.rel1, world.rel3),
                sorted(ids(SERVICE.listEmpOrgrels(Arrays.asList(world.dep1, world.dep3)))));
        assertEquals(Arrays.asList(world.rel1, world.rel2),
                sorted(ids(SERVICE.listDataEmpOrgrels(Arrays.asList(world.dep1, world.dep2)))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupsByOrganisationAndPositionGroupTheAssignments() {
        // includeSubOrg is TRUE, so rows in sub come back too, under sub's own key rather than
        // merged into org's group.
        Map<String, Object> byOrg = SERVICE.listEmpOrgRelByPos(map("sign", "adminorg", "signList",
                Collections.singletonList(world.org), "includeSubOrg", Boolean.TRUE, "qTimeModel", "-1",
                "dateOne", TestData.date("2022-01-01")));
        // Group keys are the org ids as strings, which is why the lookups below use
        // String.valueOf.
        Map<String, List<Map<String, Object>>> groups = (Map<String, List<Map<String, Object>>>) byOrg.get("data");
        assertEquals(Arrays.asList(world.rel1, world.rel3), relationIds(groups.get(String.valueOf(world.org))));
        assertEquals(Collections.singletonList(world.rel2), relationIds(groups.get(String.valueOf(world.sub))));
        // Each grouped item carries a nested person map; rel2 belongs to person 1, so its number
        // ends in ".P1".
        Map<String, Object> person = (Map<String, Object>) groups.get(String.valueOf(world.sub)).get(0).get("hrpi_person");
        assertEquals(world.number + ".P1", person.get("number"));

        // Unlike the position lookup above, this reply is keyed by Long org ids.
        Map<Long, List<Map<String, Object>>> byAdminOrg = (Map<Long, List<Map<String, Object>>>) SERVICE.listEmpOrgRelByAdminOrg(
                map("orgIds", Arrays.asList(world.org, world.sub), "dateTime", TestData.date("2022-01-01"))).get("data");
        assertEquals(Arrays.asList(world.rel1, world.rel3), rowIds(byAdminOrg.get(world.org)));
        assertEquals(Collections.singletonList(world.rel2), rowIds(byAdminOrg.get(world.sub)));

        Map<Long, Map<String, Object>> main = (Map<Long, Map<String, Object>>) SERVICE.listMainEmpOrgRelByAdminOrg(
                Collections.singletonList(world.org), Boolean.TRUE, new Date(), null).get("data");
        // org holds dep1 and dep3, so the count is 2; sub holds only dep2.
        assertEquals(2, main.get(world.org).get("count"));
        assertEquals(Arrays.asList(world.dep1, world.dep3), sorted((List<Long>) main.get(world.org).get("ids")));
        assertEquals(Collections.singletonList(world.dep2), main.get(world.sub).get("ids"));

        // The world saves each assignment's position as its duty work role, so asking for pos1 and
        // pos3 finds dep1 and dep3.
        List<Map<String, Object>> holders = SERVICE.listEmpersonByDutyworkroles(Arrays.asList(world.pos1, world.pos3));
        assertEquals(Arrays.asList(world.dep1, world.dep3), rowIds(holders));
        // Index 1 relies on the service returning dep1's row before dep3's; dep3 belongs to person
        // 2.
        assertEquals(world.number + ".P2", holders.get(1).get("person.number"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupsByNumberUserAndChargeFindThePersonsAssignments() {
        // Grouping by "number" keys the reply by employee number: employee 1 owns rel1 and rel2,
        // and employee 2 owns rel3.
        Map<String, List<Map<String, Object>>> byNumber = (Map<String, List<Map<String, Object>>>) SERVICE.listEmpOrgRelGroup(
                map("sign", "number", "signList", Arrays.asList(world.empNumber(1), world.empNumber(2)))).get("data");
        assertEquals(Arrays.asList(world.rel1, world.rel2), rowIds(byNumber.get(world.empNumber(1))));
        assertEquals(Collections.singletonList(world.rel3), rowIds(byNumber.get(world.empNumber(2))));

        // The adminorg condition narrows employee 1 from dep1 and dep2 to dep2, the one in sub;
        // employee 2 has no condition and gets dep3.
        Map<String, List<DynamicObject>> matched = (Map<String, List<DynamicObject>>) SERVICE.listDepEmpInfo(Arrays.asList(
                map("number", world.empNumber(1), "adminorg", world.sub), map("number", world.empNumber(2)))).get("data");
        assertEquals(Collections.singletonList(world.dep2), ids(matched.get(world.empNumber(1))));
        assertEquals(Collections.singletonList(world.dep3), ids(matched.get(world.empNumber(2))));

        // Each number maps to one assignment, the primary one: dep1 rather than dep2 for employee
        // 1, and dep3 for employee 2.
        Map<String, DynamicObject> primary = (Map<String, DynamicObject>) SERVICE.queryDepEmpIdByEmpNumbers(
                Arrays.asList(world.empNumber(1), world.empNumber(2))).get("data");
        assertEquals(world.dep1, primary.get(world.empNumber(1)).getLong("id"));
        assertEquals(world.dep3, primary.get(world.empNumber(2)).getLong("id"));

        // The user is linked only to person 1, so both of employee 1's relations come back under
        // the user's id.
        Map<Long, List<Map<String, Object>>> byUser = (Map<Long, List<Map<String, Object>>>) SERVICE.listPersonEmpOrgRel(
                "user", Collections.singletonList(world.user)).get("data");
        assertEquals(Arrays.asList(world.rel1, world.rel2), rowIds(byUser.get(world.user)));

        // Only dep1 is recorded as the charge person of org, so employee 2 gets no key at all, not
        // an empty list.
        Map<Long, List<Map<String, Object>>> charges = (Map<Long, List<Map<String, Object>>>) SERVICE.listPersonBeChargeOf(
                "employee", Arrays.asList(world.employee1, world.employee2)).get("data");
        assertEquals(Collections.singleton(world.employee1), charges.keySet());
        assertEquals(world.org, charges.get(world.employee1).get(0).get("adminorg"));

        // getErManFile returns a single object, wrapped in a list so ids can read it.
        assertEquals(Collections.singletonList(world.file1),
                ids(Arrays.asList(SERVICE.getErManFile("employee", Collections.singletonList(world.employee1)))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rangeLookupsCountTheOverlapAndPageByTheLastId() {
        // The two orgs are passed as teams because the world saves each assignment's org as its
        // orgteam too.
        Map<String, Object> teams = map("orgteamIdList", Arrays.asList(world.org, world.sub));
        Date from = TestData.date("2021-03-01");
        Date to = TestData.date("2021-12-31");
        // All three assignments started before this window and are open-ended, so all three
        // overlap it.
        assertEquals(3, SERVICE.countIntersectEmpOrgrels(from, to, teams));
        // This earlier window ends before dep2 and dep3 start, so only dep1 counts.
        assertEquals(1, SERVICE.countIntersectEmpOrgrels(TestData.date("2020-06-01"), TestData.date("2020-12-31"), teams));
        // Paging asks for ids above the last one seen: after 0 with page size 2 it yields dep1 and
        // dep2, and after dep2 only dep3 is left. This holds only because the assignment ids rise
        // in the order the world saved them.
        assertEquals(Arrays.asList(world.dep1, world.dep2), rowIds(SERVICE.listIntersectEmpOrgrels(from, to, teams, 0L, 2)));
        assertEquals(Collections.singletonList(world.dep3),
                rowIds(SERVICE.listIntersectEmpOrgrels(from, to, teams, world.dep2, 2)));
        assertEquals(world.employee1, SERVICE.listIntersectEmpOrgrelsByDepempIds(Collections.singletonList(world.dep2))
                .get(0).get("employee_id"));

        // The request map is kept mutable so that its maxId can be replaced between pages.
        Map<String, Object> request = map("sign", "position", "signList", Arrays.asList(world.pos1, world.pos2, world.pos3),
                "qTimeModel", "-1", "dateOne", TestData.date("2022-01-01"), "maxId", 0L, "singlePageRows", 2);
        Map<String, Object> firstPage = SERVICE.listEmpOrgRelByPos(request);
        // With two rows per page, the first page covers rel1 and rel2, and its maxId is the last
        // relation it returned.
        assertEquals(world.rel2, firstPage.get("maxId"));
        request.put("maxId", firstPage.get("maxId"));
        Map<String, List<Map<String, Object>>> secondPage = (Map<String, List<Map<String, Object>>>) SERVICE
                .listEmpOrgRelByPos(request).get("data");
        assertEquals(Collections.singletonList(world.rel3), relationIds(secondPage.get(String.valueOf(world.pos3))));
        // The second page holds rel3 alone, so only pos3's group is present.
        assertEquals(1, secondPage.size());
    }

    @Test
    void refusedRequestsAnswerWithTheirReason() {
        // Grouping by position is refused with success false and error code "400" in the reply;
        // nothing is thrown.
        Map<String, Object> badSign = SERVICE.listEmpOrgRelGroup(map("sign", "position", "signList",
                Collections.singletonList(world.pos1)));
        assertFalse((Boolean) badSign.get("success"));
        assertEquals("400", badSign.get("errorCode"));
        // The same request without qTimeModel is refused the same way.
        Map<String, Object> noTimeModel = SERVICE.listEmpOrgRelByPos(map("sign", "position", "signList",
                Collections.singletonList(world.pos1), "dateOne", new Date()));
        assertEquals("400", noTimeModel.get("errorCode"));
        // A query date two days ahead is refused with a message, not an exception.
        Map<String, Object> future = SERVICE.listPersonEmpOrgRel("person", Collections.singletonList(world.person1),
                HRDateTimeUtils.addDay(new Date(), 2L));
        assertTrue(String.valueOf(future.get("msg")).contains("not support the future time"));
        // A window whose start is after its end makes the count throw KDBizException instead of
        // answering with an error map.
        assertThrows(KDBizException.class, () -> SERVICE.countIntersectEmpOrgrels(TestData.date("2021-12-31"),
                TestData.date("2021-03-01"), null));
        // A null kind with an empty id list also throws.
        assertThrows(KDBizException.class, () -> SERVICE.getErManFile(null, Collections.emptyList(), null));
    }

    /**
     * Returns a new ascending list; the argument is left as it was.
     */
    private static List<Long> sorted(List<Long> ids) {
        return ids.stream().sorted().collect(Collectors.toList());
    }

    /**
     * The ids of plain result rows, sorted.
     */
    private static List<Long> rowIds(List<Map<String, Object>> rows) {
        // Each row's "id" must be a Long, or the cast throws ClassCastException.
        return sorted(rows.stream().map(row -> (Long) row.get("id")).collect(Collectors.toList()));
    }

    /**
     * The position relation ids of grouped result items, sorted.
     */
    @SuppressWarnings("unchecked")
    private static List<Long> relationIds(List<Map<String, Object>> items) {
        // Grouped items hold the relation as a nested map under "hrpi_empposorgrel"; its id is
        // read from there.
        return sorted(items.stream().map(item -> (Long) ((Map<String, Object>) item.get("hrpi_empposorgrel")).get("id"))
                .collect(Collectors.toList()));
    }
}
