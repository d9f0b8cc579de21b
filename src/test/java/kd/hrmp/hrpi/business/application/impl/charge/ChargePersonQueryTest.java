/*
 * Checks the charge-person queries of ChargeApplicationImpl against one fixture that is built once
 * before all tests. The fixture is a parent organisation under COMPANY, a department below it, and
 * three employees whose charges are added in a single manual-entry batch. Each test reads the
 * fixture through a different query: by organisation, by person, by organisation and day, by tag,
 * or together with parent organisations. It then checks whose charge is in effect on the day
 * asked. The tests add more organisations and structure projects, but none of them changes the
 * three seeded charges.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.COMPANY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.MANUAL_ENTRY;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.charge;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.day;
import static kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.employee;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeWorld.Employee;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * The charge queries, on a parent organisation led by one person since 2022 and a
 * department below it, led by a former charge person until 2023 and by its head since 2024.
 */
class ChargePersonQueryTest {

    private static final IChargeApplication APPLICATION = new ChargeApplicationImpl();

    /**
     * JUnit makes a new instance for each test, so the fixture ids live in static fields that are
     * filled once by chargePersons and then only read.
     */
    private static long parent;

    private static long department;

    private static Employee top;

    /**
     * Leads the department from 2024-01-01 with no end, so this is the only charge in effect there
     * on 2024-06-01.
     */
    private static Employee head;

    /**
     * Led the department from 2020-01-01 to 2023-12-31, so this is the charge in effect there on
     * any day of 2023.
     */
    private static Employee former;

    /**
     * The order matters: organisations must exist before their positions and employees, and
     * employees before the charges that point at them.
     */
    @BeforeAll
    static void chargePersons() {
        parent = ChargeWorld.org(COMPANY);
        department = ChargeWorld.org(parent);
        top = employee(parent, ChargeWorld.position(parent, true), "1", "2020-01-01");
        head = employee(department, ChargeWorld.position(department, true), "1", "2020-01-01");
        former = employee(department, ChargeWorld.position(department, false), "1", "2020-01-01");
        APPLICATION.addChargePerson(new ChargePersonParam(Arrays.asList(
                charge(top, parent, "2022-01-01", "2999-12-31", "1", MANUAL_ENTRY),
                charge(head, department, "2024-01-01", "2999-12-31", "1", MANUAL_ENTRY),
                charge(former, department, "2020-01-01", "2023-12-31", "1", MANUAL_ENTRY)),
                ChangeSourceEnum.MANUAL_ENTRY, false));
    }

    @Test
    void chargesByOrganisationByPersonAndInThePast() {
        // On 2024-06-01 the former charge has already ended on 2023-12-31, so the department's
        // list holds the head alone.
        Map<Long, List<Map<String, Object>>> current = APPLICATION.queryChargePersonByOrgId(
                Collections.singletonList(department), day("2024-06-01"));
        Map<String, Object> headInfo = current.get(department).get(0);
        assertEquals(1, current.get(department).size());
        assertEquals(head.person, headInfo.get("person"));
        assertEquals(head.depemp, headInfo.get("depemp"));
        assertEquals(head.name, headInfo.get("name"));
        // The expected picture name is built from the employee number plus ".png".
        assertEquals(head.number + ".png", headInfo.get("headsculpture"));
        assertEquals(MANUAL_ENTRY, headInfo.get("changesource.id"));
        // An empty organisation list gives null rather than an empty map.
        assertNull(APPLICATION.queryChargePersonByOrgId(Collections.emptyList(), null));

        // The past query returns both of the department's charges, the one that ended in 2023
        // included.
        assertEquals(2, APPLICATION.queryPastChargeByOrgId(Collections.singletonList(department),
                day("2024-06-01")).get(department).size());

        // On 2023-06-01 the head's charge, which starts in 2024, is not yet in effect, so the head
        // gets no key at all.
        Map<Long, List<Map<String, Object>>> byPerson = APPLICATION.queryChargeByPersonId(
                Arrays.asList(head.person, former.person), day("2023-06-01"));
        assertEquals(Collections.singleton(former.person), byPerson.keySet());
        // Records of this query are keyed by person and carry the organisation and the assignment
        // (depemp) as adminorg and chargeperson.
        assertEquals(department, byPerson.get(former.person).get(0).get("adminorg"));
        assertEquals(former.depemp, byPerson.get(former.person).get(0).get("chargeperson"));
    }

    @Test
    void chargesByOrganisationAndDayAreKeyedByBoth() {
        // A new organisation under the parent, with no charge person.
        long unled = ChargeWorld.org(parent);
        // The date may be a plain day string, a Date, or a string with a time. All three come back
        // keyed as orgid + "_" + yyyy-MM-dd.
        List<Map<String, Object>> questions = Arrays.asList(question(department, "2023-06-01"),
                question(department, day("2024-06-01")), question(unled, "2024-06-01 00:00:00"));

        Map<String, List<Map<String, Object>>> answers = APPLICATION.queryChargePersonByOrgIdAndDate(questions);

        // 2023-06-01 falls inside the former charge, and 2024-06-01 inside the head's.
        assertEquals(former.person, answers.get(department + "_2023-06-01").get(0).get("person"));
        assertEquals(head.person, answers.get(department + "_2024-06-01").get(0).get("person"));
        // An organisation without a charge still gets its key, with an empty list.
        assertEquals(Collections.emptyList(), answers.get(unled + "_2024-06-01"));
        // a day that can't be read spoils the whole answer
        assertTrue(APPLICATION.queryChargePersonByOrgIdAndDate(new ArrayList<>(Collections.singletonList(
                question(department, "June 2024")))).isEmpty());
    }

    @Test
    void tagsAreTheChargesOfThePersonOverTheOrganisationOnTheDay() {
        // Of four questions only two match. The head over the department in 2024 matches. The head
        // over the parent does not, since the head has no charge there. The former charge on
        // 2023-12-30 matches, one day before it ends. The former charge on 2024-06-01 does not,
        // since it has ended.
        DynamicObject[] tags = APPLICATION.queryChargeTag(Arrays.asList(tag(head, department, "2024-06-01"),
                tag(head, parent, "2024-06-01"), tag(former, department, "2023-12-30"),
                tag(former, department, "2024-06-01")));

        // A sorted set makes the check independent of the order of the returned tags.
        Set<Long> depemps = new TreeSet<>();
        for (DynamicObject tag : tags) {
            depemps.add(tag.getLong("chargeperson.id"));
        }
        assertEquals(new TreeSet<>(Arrays.asList(head.depemp, former.depemp)), depemps);
        // The length is checked apart from the set, because the set would hide a tag returned
        // twice.
        assertEquals(2, tags.length);
    }

    @Test
    void chargesWithTheParentsInTheTreeOrInAStructureProject() {
        // Without a project, parentorg comes from the organisation tree, and the parent also gets
        // its own entry with the charge held by top.
        Map<Long, List<Map<String, Object>>> inTree = APPLICATION.queryChargeWithParentByOrgId(
                Collections.singletonList(department), day("2024-06-01"));
        assertEquals(parent, inTree.get(department).get(0).get("parentorg"));
        assertEquals(head.person, inTree.get(department).get(0).get("person"));
        assertEquals(top.person, inTree.get(parent).get(0).get("person"));

        // A fresh organisation that becomes the department's parent only inside the structure
        // project built below.
        long matrixHead = ChargeWorld.org(COMPANY);
        // The project record is created from name/value pairs, and its id is what the query takes
        // as the project argument.
        long project = ChargeWorld.version("haos_orgstructproject", "number", "SP" + matrixHead,
                "name", "Matrix " + matrixHead).getLong("id");
        // Two structure rows of the project: matrixHead as a root, and the department with
        // matrixHead as its parent.
        ChargeWorld.version("haos_orgstruct", "structproject", project, "adminorg", matrixHead);
        ChargeWorld.version("haos_orgstruct", "structproject", project, "adminorg", department,
                "parentorg", matrixHead);
        // With the project id, parentorg is read from the project's structure instead of the tree.
        Map<Long, List<Map<String, Object>>> inProject = APPLICATION.queryChargeWithParentByOrgId(
                Collections.singletonList(department), day("2024-06-01"), project);
        assertEquals(matrixHead, inProject.get(department).get(0).get("parentorg"));
        // matrixHead has no charge person, so it gets no key at all.
        assertFalse(inProject.containsKey(matrixHead));

        // An organisation id given where a structure project id is expected makes the query throw
        // KDBizException.
        assertThrows(KDBizException.class, () -> APPLICATION.queryChargeWithParentByOrgId(
                Collections.singletonList(department), day("2024-06-01"), matrixHead));
    }

    /**
     * The date is an Object so that callers can pass a string, a Date or a string with a time.
     */
    private static Map<String, Object> question(long orgId, Object date) {
        Map<String, Object> question = new HashMap<>();
        question.put("orgid", orgId);
        question.put("date", date);
        return question;
    }

    /**
     * The organisation goes in as the department id, and the date string is turned into a Date by
     * day.
     */
    private static QueryTagParam tag(Employee employee, long orgId, String date) {
        QueryTagParam tag = new QueryTagParam();
        tag.setPersonId(employee.person);
        tag.setDepId(orgId);
        tag.setDate(day(date));
        return tag;
    }
}
