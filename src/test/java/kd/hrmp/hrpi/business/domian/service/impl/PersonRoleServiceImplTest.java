/*
 * Tests roleService against a SuperiorWorld built once for the class from a base id; each member
 * supplies a person, an employee and a depemp id. The readers are checked for direct superiors
 * from reporting relations, for the rule chain of listSuperior, and for superiors and main charge
 * persons by organisation and role. The writers add, update, delete and expire direct-report rows
 * built with SuperiorWorld.superior and relation(), and directSuperiors() reads each result back
 * as a set of person ids, on a given day or without one. One test builds a second world at another
 * base so its updates start from known relations.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IPersonRoleService;
import kd.hrmp.hrpi.business.domian.service.impl.SuperiorWorld.Member;
import kd.hrmp.hrpi.business.domian.service.superior.rule.impl.SupDepChargeSuperiorFetchRuleServiceImpl;

/**
 * Superiors and main charge persons read, and reporting relations added, updated, expired
 * and deleted, through HRPIServiceFactory.roleService.
 */
class PersonRoleServiceImplTest {

    /**
     * Shared by all tests of the class, since JUnit runs buildWorld once before them; relations
     * written by one test stay for the rest.
     */
    private static SuperiorWorld world;

    private final IPersonRoleService service = HRPIServiceFactory.roleService;

    @BeforeAll
    static void buildWorld() {
        world = new SuperiorWorld(6_140_000_000_000L);
    }

    @Test
    void directSuperiorsAreTheReportingRelationsInForceOnTheDay() {
        List<Long> persons = Arrays.asList(world.ben.person, world.cid.person);
        // Cid has no reporting relation, so his id is left out of the keys rather than mapped to
        // an empty list.
        Map<Long, List<Map<String, Object>>> superiors = service.getDirectSuperior(persons);
        assertEquals(Collections.singleton(world.ben.person), superiors.keySet(), "Cid has no reporting relation");
        Map<String, Object> ann = superiors.get(world.ben.person).get(0);
        assertEquals(world.ann.person, ann.get("person.id"));
        assertEquals(world.ann.depemp, ann.get("depemp.id"));
        // The superior's name is expected as "P" followed by the person id.
        assertEquals("P" + world.ann.person, ann.get("superior.name"));
        assertEquals(world.research, ann.get("superioradminorg.id"));
        // Asking by Ben's depemp must give the same superior persons as asking by his person id.
        assertEquals(superiorPersons(superiors.get(world.ben.person)), superiorPersons(service
                .getDirectSuperiorByDepempId(Collections.singletonList(world.ben.depemp)).get(world.ben.depemp)));
        // The dated overload finds nothing on 2024-02-29, the day before the relation starts.
        assertTrue(service.getDirectSuperior(persons, TestData.date("2024-02-29")).isEmpty(),
                "the relation starts on 2024-03-01");
    }

    @Test
    void listSuperiorTakesTheFirstRuleThatFindsOneByTheChargeTag() {
        // One param map holds all four persons, and the answer is keyed by person id.
        Map<String, Object> param = new HashMap<>();
        param.put("person", Arrays.asList(world.ben.person, world.cid.person, world.dan.person, world.ann.person));
        Map<Long, List<Map<String, Object>>> superiors = service.listSuperior(Collections.singletonList(param));

        // Ben by his reporting relation, Cid by the parent of his work role, before the main charge
        // person of their department
        assertEquals(Collections.singleton(world.ann.person), superiorPersons(superiors.get(world.ben.person)));
        assertEquals(world.qualityRole, superiors.get(world.cid.person).get(0).get("superiorrole.id"));
        assertEquals(Collections.singleton(world.dan.person), superiorPersons(superiors.get(world.cid.person)));
        // Dan by the main charge person of his department
        assertEquals(Collections.singleton(world.eve.person), superiorPersons(superiors.get(world.dan.person)));
        assertEquals(world.hr, superiors.get(world.dan.person).get(0).get("superioradminorg.id"));
        // Ann heads Research: by the charge person of the organisation Research cooperates with
        assertEquals(Collections.singleton(world.eve.person), superiorPersons(superiors.get(world.ann.person)));
        assertEquals(world.company, superiors.get(world.ann.person).get(0).get("superioradminorg.id"));

        // A second query passes a depemp and the date as a string, before anyone is employed, and
        // expects an empty map.
        param.clear();
        param.put("depemp", world.cid.depemp);
        param.put("date", "2023-12-31");
        assertTrue(service.listSuperior(Collections.singletonList(param)).isEmpty(), "no one is employed yet");
    }

    @Test
    void theCooperatingOrganisationRuleGivesNoOneTheChargeOfHisOwnDepartment() {
        // Eve heads the company that Research cooperates with; asked together with Ann, she is not
        // her own superior
        Map<String, Object> params = new HashMap<>();
        params.put("depemp", Arrays.asList(world.ann.depemp, world.eve.depemp));
        // The rule is called directly at level 1 with no date; Eve's own depemp is expected to be
        // absent from the keys rather than given herself as superior.
        Map<Long, List<Map<String, Object>>> superiors = new SupDepChargeSuperiorFetchRuleServiceImpl()
                .getSuperior(params, null, 1);
        assertEquals(Collections.singleton(world.ann.depemp), superiors.keySet());
        assertEquals(persons(world.eve), superiorPersons(superiors.get(world.ann.depemp)));
    }

    @Test
    void superiorsByOrganisationAndRoleAndTheMainChargePersons() {
        List<Long> departments = Arrays.asList(world.research, world.hr);
        // Main charge answers use a "person" key instead of the "person.id" of the superior lists,
        // which is why chargePersons differs from superiorPersons.
        assertEquals(persons(world.ann, world.eve), chargePersons(service.getMainChargeByOrg(departments)));
        // On 2025-06-30, Ann's charge of Research is expected to have started 2024-01-01 with
        // businessstatus "1".
        Map<String, Object> annInfo = service.getMainChargeInfoByOrg(Collections.singletonList(world.research),
                TestData.date("2025-06-30")).get(0);
        assertEquals(world.ann.person, annInfo.get("person"));
        assertEquals(TestData.date("2024-01-01"), annInfo.get("startdate"));
        assertEquals("1", annInfo.get("businessstatus"));
        // both departments are under the company, whose head is Eve
        List<Map<String, Object>> leaders = service.getSuperiorByOrg(departments);
        assertEquals(1, leaders.size());
        assertEquals(world.eve.person, leaders.get(0).get("person"));
        assertEquals(Collections.singleton(world.eve.person),
                superiorPersons(service.listSuperiorByOrg(departments).get(world.research)));
        Map<String, Object> roleHolder = service.getSuperiorByRole(Collections.singletonList(world.qualityRole)).get(0);
        assertEquals(world.dan.person, roleHolder.get("person.id"));
        assertEquals(world.qualityRole, roleHolder.get("role.id"));
    }

    @Test
    void aReportingRelationIsAddedUpdatedDeletedAndExpired() {
        Member fay = world.fay;
        // Success answers carry code "200"; after the update moves Fay to Cid from 2024-06-01,
        // 2024-04-01 still finds Ann, so the update ends the old relation instead of overwriting
        // it.
        assertEquals("200", service.addSuperior(rows(SuperiorWorld.superior(fay, world.ann, "2024-02-01"))).getCode());
        assertEquals(persons(world.ann), directSuperiors(fay, null));

        assertEquals("200", service.updateSuperior(rows(SuperiorWorld.superior(fay, world.cid, "2024-06-01"))).getCode());
        assertEquals(persons(world.cid), directSuperiors(fay, null));
        assertEquals(persons(world.ann), directSuperiors(fay, "2024-04-01"));

        // After the delete, no superior is found even on 2024-07-01, a day the updated relation
        // covered.
        assertEquals("200", service.delSuperior(rows(relation(fay))).getCode());
        assertEquals(persons(), directSuperiors(fay, "2024-07-01"));

        // The relation is added again to be expired at 2025-01-31, so 2025-01-15 still finds Ann
        // while the undated call finds no one.
        service.addSuperior(rows(SuperiorWorld.superior(fay, world.ann, "2024-02-01")));
        Map<String, Object> expiry = relation(fay);
        expiry.put("enddate", "2025-01-31");
        assertEquals("200", service.expireSuperior(rows(expiry)).getCode());
        assertEquals(persons(world.ann), directSuperiors(fay, "2025-01-15"));
        assertEquals(persons(), directSuperiors(fay, null));
    }

    @Test
    void eachUpdatedRelationIsComparedWithItsOwnStoredSuperiors() {
        // a world of its own, in which Ben reports to Ann from 2024-03-01
        SuperiorWorld own = new SuperiorWorld(6_180_000_000_000L);
        // Before the update Fay reports to Dan from 2024-03-01; the update then carries Ben and
        // Fay together, each starting 2024-05-01.
        service.addSuperior(rows(SuperiorWorld.superior(own.fay, own.dan, "2024-03-01")));

        // Each row is expected to be compared only with its own stored superiors: Ben gets Ann
        // from 2024-05-01 and none before, and Fay keeps Dan until then and has Eve after.
        assertEquals("200", service.updateSuperior(rows(SuperiorWorld.superior(own.ben, own.ann, "2024-05-01"),
                SuperiorWorld.superior(own.fay, own.eve, "2024-05-01"))).getCode());

        // Ben keeps Ann, from the new day on, as when he is updated alone
        assertEquals(persons(), directSuperiors(own.ben, "2024-04-01"));
        assertEquals(persons(own.ann), directSuperiors(own.ben, null));
        assertEquals(persons(own.dan), directSuperiors(own.fay, "2024-04-01"));
        assertEquals(persons(own.eve), directSuperiors(own.fay, null));
    }

    @Test
    void refusedRowsAreReportedByTheirKeyAndTheOthersSaved() {
        // A start five days after today is a future start, which the add refuses.
        Map<String, Object> future = SuperiorWorld.superior(world.cid, world.ann,
                HRDateTimeUtils.format(HRDateTimeUtils.addDay(new Date(), 5L), "yyyy-MM-dd"));
        Map<String, Object> noStart = SuperiorWorld.superior(world.dan, world.eve, "2024-03-01");
        noStart.remove("startdate");
        Map<String, Object> unknownSuperior = SuperiorWorld.superior(world.fay, world.ann, "2024-03-01");
        // No superior depemp has id 42; "superiordepemp" is given as a list.
        unknownSuperior.put("superiordepemp", new ArrayList<>(Collections.singletonList(42L)));
        Map<String, Object> valid = SuperiorWorld.superior(world.eve, world.dan, "2024-03-01");

        HrApiResponse<Map<String, Object>> response = service.addSuperior(rows(future, noStart, unknownSuperior, valid));

        // Any refused row makes the code "500", yet the valid row is still saved; rows are
        // reported by their depemp followed by "-1010".
        assertEquals("500", response.getCode());
        assertEquals(Collections.singletonList(world.eve.depemp + "-1010"), response.getData().get("successdata"));
        Map<?, ?> failures = (Map<?, ?>) response.getData().get("faildata");
        assertEquals("不能新增未来生效的汇报关系，请修改开始日期。", failures.get(world.cid.depemp + "-1010"));
        assertEquals("开始时间不能为空。", failures.get(world.dan.depemp + "-1010"));
        assertEquals("直接上级[42]不存在。", failures.get(world.fay.depemp + "-1010"));
        assertEquals(persons(world.dan), directSuperiors(world.eve, null));
        // The refused rows left no relation for Cid or Dan.
        assertTrue(service.getDirectSuperior(Arrays.asList(world.cid.person, world.dan.person)).isEmpty());

        // Dan has no direct-report relation in force, so expiring one is expected as a fail entry;
        // an empty list to delSuperior gives an error message rather than an exception.
        Map<String, Object> noRelation = relation(world.dan);
        noRelation.put("enddate", "2024-12-31");
        Map<?, ?> expiryFailures = (Map<?, ?>) service.expireSuperior(rows(noRelation)).getData().get("faildata");
        assertEquals("当前员工无“Direct report”下生效中的关系，无需失效。", expiryFailures.get(world.dan.depemp + "-1010"));
        assertEquals("参数不能为空。", service.delSuperior(new ArrayList<>()).getErrorMessage());
    }

    /**
     * A null day uses the undated overload; a person missing from the answer gives an empty set.
     */
    private Set<Long> directSuperiors(Member member, String day) {
        List<Long> persons = Collections.singletonList(member.person);
        Map<Long, List<Map<String, Object>>> superiors = day == null ? service.getDirectSuperior(persons)
                : service.getDirectSuperior(persons, TestData.date(day));
        return superiorPersons(superiors.getOrDefault(member.person, new ArrayList<>()));
    }

    /**
     * Delete and expiry rows need only the depemp and the report type.
     */
    private static Map<String, Object> relation(Member member) {
        Map<String, Object> row = new HashMap<>();
        row.put("depemp", member.depemp);
        row.put("reporttype", SuperiorWorld.DIRECT_REPORT);
        return row;
    }

    /**
     * Copies the rows into an ArrayList, which, unlike Arrays.asList, can grow.
     */
    @SafeVarargs
    private static List<Map<String, Object>> rows(Map<String, Object>... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    private static Set<Long> persons(Member... members) {
        return Arrays.stream(members).map(member -> member.person).collect(Collectors.toSet());
    }

    private static Set<Long> superiorPersons(List<Map<String, Object>> superiors) {
        // Casts each "person.id" to Long, so another number type there would throw
        // ClassCastException.
        return superiors.stream().map(superior -> (Long) superior.get("person.id")).collect(Collectors.toSet());
    }

    private static Set<Long> chargePersons(List<Map<String, Object>> charges) {
        return charges.stream().map(charge -> (Long) charge.get("person")).collect(Collectors.toCollection(HashSet::new));
    }
}
