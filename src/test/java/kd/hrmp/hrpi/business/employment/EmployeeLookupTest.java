/*
 * Checks the employee service's lookups against a shared EmploymentWorld, built once before the
 * first test. Most lookups are asked about both world employees and checked by id or by number.
 * The labour relation list can also match rows that are not the world's, so its test checks only
 * that the world's rows are among the results. Requests the service refuses are checked both ways:
 * some throw KDBizException and others reply with a failure map.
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IEmployeeService;

/**
 * The employee lookups of the employee service: by id and number, status checks,
 * attachments by entity, paged labour relation lists, role, time and job relation lists, and the
 * requests they refuse.
 */
class EmployeeLookupTest {

    /**
     * One service instance from the factory, shared by every test.
     */
    private static final IEmployeeService<DynamicObject> SERVICE = HRPIServiceFactory.employeeService;

    /**
     * The world saves the same value as both the labour relation type and the status, so this
     * one-element list serves as both filters.
     */
    private static final List<Long> IN_SERVICE = Collections.singletonList(EmploymentWorld.IN_SERVICE);

    private static EmploymentWorld world;

    @BeforeAll
    static void saveWorld() {
        world = new EmploymentWorld();
    }

    @Test
    @SuppressWarnings("unchecked")
    void employeesAreFoundAndCheckedByIdAndNumber() {
        // The kind "EMPNUMBER" keys the reply by number; a number with no employee maps to FALSE
        // rather than being left out.
        Map<Object, Boolean> byNumber = SERVICE.checkEmployeeStatus(Arrays.asList(world.empNumber(1), "nobody"), "EMPNUMBER");
        assertEquals(Boolean.TRUE, byNumber.get(world.empNumber(1)));
        assertEquals(Boolean.FALSE, byNumber.get("nobody"));
        assertEquals(Boolean.TRUE, SERVICE.checkEmployeeStatus(Collections.singletonList(world.employee2), "employee")
                .get(world.employee2));
        // Status objects are keyed by employee id; employee 1's status name is expected to read
        // "On the job".
        assertEquals("On the job", SERVICE.getEmployeeStatus(Collections.singletonList(world.employee1))
                .get(world.employee1).getString("name"));

        assertEquals(world.empNumber(1), SERVICE.getEmployee(world.employee1).getString("empnumber"));
        assertEquals(Arrays.asList(world.employee1, world.employee2),
                ids(SERVICE.listEmployees(Arrays.asList(world.employee1, world.employee2))));
        assertEquals(Collections.singletonList(world.employee2),
                ids(SERVICE.listEmployeesByNumber(Collections.singletonList(world.empNumber(2)))));
        assertEquals(world.empentrel2, SERVICE.getEmpentrel(world.employee2).getLong("id"));
        // Labour relation numbers are the world number plus ".E" and a suffix, so ".E1" leads back
        // to employee 1.
        List<Map<String, Object>> byEntrelNumber = (List<Map<String, Object>>) SERVICE.getEmpIdByEmpentrelNumbers(
                Collections.singletonList(world.number + ".E1")).get("data");
        assertEquals(world.employee1, byEntrelNumber.get(0).get("employeeId"));
    }

    @Test
    void attachmentsAreReadFromEmployeeAttachedEntitiesOnly() {
        List<Long> employees = Arrays.asList(world.employee1, world.employee2);
        // hrpi_perserlen is readable here because the world registers it as an employee-attached
        // entity; employee 1's row holds its join-work date.
        assertEquals(TestData.date("2010-07-01"),
                SERVICE.listEmployeeAttachs(world.employee1, "hrpi_perserlen").get(0).getDate("joinworktime"));
        // One service-length row per employee gives 2.
        assertEquals(2, SERVICE.listBatchPropEmployeeAttachs(employees, "employee.id,joinworktime", "hrpi_perserlen").size());
        // Only employee 1's labour relation has a service adjustment above zero (0.5 against 0),
        // so the filter keeps empentrel1.
        assertEquals(Collections.singletonList(world.empentrel1),
                ids(SERVICE.listBatchEmployeeAttachs(employees, new QFilter("adjustlength", ">", 0), "hrpi_empentrel")));
        assertEquals(Collections.singletonList(world.empentrel2),
                ids(SERVICE.listBatchEmployeeByPerson(Collections.singletonList(world.person2), null, "hrpi_empentrel")));
        // hrpi_person is not registered as employee-attached, so the batch read throws.
        assertThrows(KDBizException.class, () -> SERVICE.listBatchPropEmployeeAttachs(employees, "id", "hrpi_person"));
    }

    @Test
    void labourRelationListsPageByOffsetAndByLastId() {
        // The count covers every matching row in the store, not only the world's, so the full list
        // is checked for size and for containing the world's two rows.
        int count = SERVICE.countEmpentrelByByTypeclsAndStatusCls(IN_SERVICE, IN_SERVICE);
        List<Long> all = ids(SERVICE.listEmpentrelByByTypeclsAndStatusCls(IN_SERVICE, IN_SERVICE, 0, count));
        assertEquals(count, all.size());
        assertTrue(all.containsAll(Arrays.asList(world.empentrel1, world.empentrel2)));
        // Last-id paging returns ids above the one given; starting at empentrel1 - 1 with page
        // size 1 can only yield empentrel1.
        assertEquals(Collections.singletonList(world.empentrel1), ids(SERVICE.listEmpentrelByByTypeclsAndStatusCls(
                IN_SERVICE, IN_SERVICE, "id,number", world.empentrel1 - 1, 1)));
        // An empty status list throws instead of counting.
        assertThrows(KDBizException.class, () -> SERVICE.countEmpentrelByByTypeclsAndStatusCls(IN_SERVICE,
                Collections.emptyList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void roleTimeAndJobListsJoinTheRowsOfThePerson() {
        // Keyed by role id; the role relation belongs to person 1, so the nested person number
        // ends in ".P1".
        Map<Long, List<Map<String, Object>>> byRole = (Map<Long, List<Map<String, Object>>>) SERVICE.listEmpInfoByRole(
                map("roleIds", Collections.singletonList(world.role), "qTimeModel", "-1",
                        "dateOne", TestData.date("2022-01-01"))).get("data");
        Map<String, Object> person = (Map<String, Object>) byRole.get(world.role).get(0).get("hrpi_person");
        assertEquals(world.number + ".P1", person.get("number"));
        Map<Object, List<Map<String, Object>>> roles = (Map<Object, List<Map<String, Object>>>) SERVICE.listPersonRole(
                map("sign", "employee", "signList", Collections.singletonList(world.employee1), "qTimeModel", "-1",
                        "dateOne", TestData.date("2022-01-01"))).get("data");
        // Role rows are keyed by employee and carry the role's id as role_id.
        assertEquals(world.role, roles.get(world.employee1).get(0).get("role_id"));

        List<Map<String, Object>> inTime = (List<Map<String, Object>>) SERVICE.listEmpAndPersonInfoByTimeCondition(
                map("sign", "employee", "signList", Arrays.asList(world.employee1, world.employee2), "qTimeModel", "-1",
                        "dateOne", TestData.date("2022-01-01"))).get("data");
        assertEquals(2, inTime.size());
        // Index 1 relies on employee 2's row coming second; person 2 was saved with gender 1020L.
        assertEquals(1020L, ((Map<String, Object>) inTime.get(1).get("hrpi_pernontsprop")).get("gender_id"));
        List<Map<String, Object>> holders = SERVICE.getOrgHisPerson(TestData.date("2022-01-01"),
                Arrays.asList(world.pos1, world.pos3));
        // Rows come back in the order the positions were asked for.
        assertEquals(Arrays.asList(world.pos1, world.pos3),
                Arrays.asList(holders.get(0).get("positionId"), holders.get(1).get("positionId")));

        Map<Object, Map<String, Object>> former = (Map<Object, Map<String, Object>>) SERVICE.listEmpNonInfoWithIds(
                map("sign", "employee", "signList", Arrays.asList(world.employee1, world.employee2))).get("data");
        // Employee 1 has one earlier non-employment record and employee 2 has none, which is
        // reported as 0 rather than a missing key.
        assertEquals(Arrays.asList(1, 0),
                Arrays.asList(former.get(world.employee1).get("times"), former.get(world.employee2).get("times")));

        Map<Long, List<Map<String, Object>>> jobs = (Map<Long, List<Map<String, Object>>>) SERVICE.listEmpJobRel(
                Collections.singletonList(world.employee1)).get("data");
        Map<String, Object> jobRel = jobs.get(world.employee1).get(0);
        // boid is the job relation's business object id; its change records are attached under
        // chgInfos.
        assertEquals(world.jobRel, jobRel.get("boid"));
        // The world saves its change record with the world number as billno.
        assertEquals(world.number, ((List<Map<String, Object>>) jobRel.get("chgInfos")).get(0).get("billno"));
    }

    @Test
    void refusedRequestsAnswerWithTheirReason() {
        // With kind "number" and a person id the check throws, while the "EMPNUMBER" kind above is
        // accepted.
        assertThrows(KDBizException.class, () -> SERVICE.checkEmployeeStatus(Collections.singletonList(world.person1), "number"));
        // Here the "empnumber" kind is refused with a reply map and a message instead.
        Map<String, Object> byNumber = SERVICE.listEmpNonInfoWithIds(map("sign", "empnumber", "signList",
                Collections.singletonList(world.empNumber(1))));
        assertFalse((Boolean) byNumber.get("success"));
        assertEquals("not support empnumber", byNumber.get("msg"));
        // Without roleIds the request is refused with error code "400".
        Map<String, Object> noRoles = SERVICE.listEmpInfoByRole(map("qTimeModel", "-1", "dateOne", TestData.date("2022-01-01")));
        assertEquals("400", noRoles.get("errorCode"));
    }
}
