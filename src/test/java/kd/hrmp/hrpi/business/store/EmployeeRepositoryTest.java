/*
 * Two sets of person rows are built once for the class, one in R&D and one in HR, and the employee
 * and employment-relation repositories are checked against them. Some tests add rows of their own:
 * a rehired employee, a person whose relation ended, a person without a system user, and an
 * appointment. The counts asserted tell apart methods that return only current rows from those
 * that load every version, with 2 for employees and 3 for employment relations. They also show how
 * some overloads change with a null or empty field list, or with the collection type passed.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmpEntrelRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;

/**
 * HRPIEmployeeRepository and HRPIEmpEntrelRepository over the rows of persons in service and one
 * who left: lookups by number, person and id, paging, the employee entities and the given SQL.
 */
class EmployeeRepositoryTest {

    /**
     * The R&D person whose employee, relations and records most assertions expect.
     */
    private static PersonWorld world;

    /**
     * The HR person: used to show exclusions, and as a second holder of the shared position and
     * labor classes.
     */
    private static PersonWorld other;

    private static List<Long> employees;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
        other = new PersonWorld(PersonWorld.ORG_HR);
        employees = Collections.singletonList(world.employee);
        // hrpi_empjobrel is registered as "empattached" and hrpi_pernontsprop as "perattached".
        // listEmployeeAttachs accepts the first and throws KDBizException for the second.
        StoreRows.entityConf("hrpi_empjobrel", "empattached");
        StoreRows.entityConf("hrpi_pernontsprop", "perattached");
    }

    @Test
    void numberLookupsReadTheCurrentLatestEmployee() {
        // "nobody" matches no employee, so every number lookup returns world's row alone.
        List<String> numbers = Arrays.asList(world.number, "nobody");
        assertEquals(Collections.singletonList(world.employee),
                StoreRows.ids(HRPIEmployeeRepository.listEmployeesByNombers(numbers)));
        assertEquals(1, HRPIEmployeeRepository.listEmployeesByNumbers("id", numbers).size());
        assertEquals(world.empentrel, HRPIEmployeeRepository.listEmpEntByNumbers("id", numbers)[0].getLong("id"));
        assertEquals(world.employee, HRPIEmployeeRepository.listEmployeeByNumbers("id", numbers)[0].getLong("id"));
        assertEquals(world.employee, HRPIEmployeeRepository.listEmployeeByNumber(Arrays.asList(world.number))[0]
                .getLong("id"));
        assertEquals(1, HRPIEmployeeRepository.listEmployeeByNumber("id", Arrays.asList(world.number)).length);
        // An empty field string still returns a row carrying empnumber.
        assertEquals(world.number, HRPIEmployeeRepository.listEmployeeByNumber("", Arrays.asList(world.number))[0]
                .getString("empnumber"));
        assertEquals(1, HRPIEmployeeRepository.isExistEmployee(new ArrayList<>(numbers), "empnumber").size());
        assertEquals(1, HRPIEmployeeRepository.getOnBoardEmptrel(new ArrayList<>(numbers)).size());
        // A like search on part of the number still finds the employee.
        assertEquals(Collections.singletonList(world.employee),
                StoreRows.ids(HRPIEmployeeRepository.listInProgressEmployeesByLikeNum(world.number.substring(1))));
        assertTrue(StoreRows.ids(HRPIEmployeeRepository.listAllCurEmployees()).contains(world.employee));

        // A second employee for the same person, numbered world.number + "-R2". The like search on
        // world.number returns both in this order. The row is deleted right after, so number
        // lookups in other tests still see one employee.
        DynamicObject rehired = StoreRows.version("hrpi_employee", 0L, "person", world.person,
                "empnumber", world.number + "-R2", "laborrelstatus", PersonWorld.IN_SERVICE, "bsed", "2024-01-01");
        assertEquals(Arrays.asList(world.employee, rehired.getLong("id")), StoreRows.ids(
                HRPIEmployeeRepository.listEmployeesByLikeNumbers("id", Collections.singletonList(world.number))));
        new HRBaseServiceHelper("hrpi_employee").deleteByFilter(new QFilter("boid", "=", rehired.getLong("id")).toArray());
    }

    @Test
    void personAndIdLookupsReadCurrentOrAllVersionsAsWritten() {
        List<Long> persons = Collections.singletonList(world.person);
        assertEquals(world.person, HRPIEmployeeRepository.getOnBoardEmployee(Collections.singleton(world.person))[0]
                .getLong("person.id"));
        assertEquals(world.personIndexId, HRPIEmployeeRepository.getPidByEmployeeIds(employees).get(0)
                .getLong("person.personindexid"));
        assertEquals(world.employee, HRPIEmployeeRepository.getOnBoardEmployeeByPid(
                Collections.singletonList(world.personIndexId)).get(0).getLong("id"));
        assertEquals(1, HRPIEmployeeRepository.listEmployeeByPersonIds("id", persons).length);
        assertEquals(1, HRPIEmployeeRepository.listEmployeeByPersonIds(null, persons).length);
        // An empty field list loads every version (2), while a field list queries only the current
        // row (1).
        assertEquals(2, HRPIEmployeeRepository.listEmpByPersonIds("", persons).length, "loaded: every version");
        assertEquals(1, HRPIEmployeeRepository.listEmpByPersonIds("id", persons).length);
        assertEquals(world.employee, HRPIEmployeeRepository.listEmpByPersonIds(persons)[0].getLong("id"));
        assertEquals(world.empentrel, HRPIEmployeeRepository.listEmpEntByPersonIds("id", persons)[0].getLong("id"));
        assertEquals(1, HRPIEmployeeRepository.listEmpEntByPersonIds(null, persons).length);
        assertEquals(world.empentrel, HRPIEmployeeRepository.getEmpEnt(new ArrayList<>(persons))[0].getLong("id"));
        assertEquals(world.empentrel, HRPIEmployeeRepository.getEmpEntByBoId(Collections.singletonList(world.empentrel))[0]
                .getLong("id"));

        assertEquals(world.number, HRPIEmployeeRepository.getEmployee(world.employee).getString("empnumber"));
        assertEquals(1, HRPIEmployeeRepository.listEmployeeIds(employees).length, "a List matches the id");
        assertEquals(1, HRPIEmployeeRepository.listEmployeeIds(employees, "id").length);
        assertEquals(2, HRPIEmployeeRepository.listEmployeeIds(Collections.singleton(world.employee), "id").length,
                "any other collection matches the boid");
        assertEquals(PersonWorld.IN_SERVICE, HRPIEmployeeRepository.listEmployeeIds(Collections.singleton(world.employee))[0]
                .getLong("laborrelstatus.id"));
        assertEquals(1, HRPIEmployeeRepository.listEmployeeById(Collections.singleton(world.employee)).length);
        // queryEmployeeByIds returns both versions, while queryListEmployeeIds and
        // listEmployeeIdsCurVersion return the current one.
        assertEquals(2, HRPIEmployeeRepository.queryEmployeeByIds(employees, "id").length);
        assertEquals(1, HRPIEmployeeRepository.queryListEmployeeIds(employees, "id").length);
        assertEquals(1, HRPIEmployeeRepository.listEmployeeIdsCurVersion(employees, "id").length);
        assertEquals(1, HRPIEmployeeRepository.listEmployeeByCustomerQFilter("id",
                new QFilter("id", "=", world.employee).toArray()).length);
        // With null fields the custom-filter lookup still returns empnumber.
        assertEquals(world.number, HRPIEmployeeRepository.listEmployeeByCustomerQFilter(null,
                new QFilter("id", "=", world.employee).toArray())[0].getString("empnumber"));
        assertEquals(world.empentrel, HRPIEmployeeRepository.getEmpentrel(world.employee).getLong("id"));
        assertTrue(HRPIEmployeeRepository.existByInitBatch(world.initBatch));
        // A person id used as a batch id matches nothing.
        assertFalse(HRPIEmployeeRepository.existByInitBatch(world.person));
    }

    @Test
    void quitEmploymentRelationsAreThoseOfTheEndedPeriod() {
        // A fresh person whose employment relation gets a version that ended with status LEFT.
        // getQuitEmptrel returns that relation and leaves out world's, whose relation has not
        // ended.
        PersonWorld quit = new PersonWorld(PersonWorld.ORG_RD);
        StoreRows.version("hrpi_empentrel", quit.empentrel, "person", quit.person, "employee", quit.employee,
                "number", quit.number, "empnumber", quit.number, "laborrelstatus", PersonWorld.LEFT,
                "labrelstatusprd", PersonWorld.LEFT, "startdate", "2020-01-01", "enddate", "2023-12-31",
                "bsed", "2024-01-01", "businessstatus", "1");
        assertEquals(Collections.singletonList(quit.empentrel), StoreRows.ids(HRPIEmployeeRepository.getQuitEmptrel(
                new LinkedHashSet<>(Arrays.asList(quit.person, world.person)), "id")));
    }

    @Test
    void laborRecordLookupsReadTheEmployeesRecords() {
        // getLaborRecordByEmpId returns both versions; getLabRecordLawByEmpId returns the one
        // record without a law entity.
        assertEquals(2, HRPIEmployeeRepository.getLaborRecordByEmpId(employees).length, "every version");
        DynamicObject[] lawless = HRPIEmployeeRepository.getLabRecordLawByEmpId(employees);
        assertEquals(1, lawless.length, "a record without a law entity");
        assertEquals(PersonWorld.IN_SERVICE, lawless[0].getLong("employee.laborrelstatus.id"));
        List<Long> orgs = Collections.singletonList(PersonWorld.COMPANY);
        // Both flag values give one record for this employee and company.
        assertEquals(1, HRPIEmployeeRepository.getLabRelRecordByEmployeeIds(employees, orgs, Boolean.TRUE).length);
        assertEquals(1, HRPIEmployeeRepository.getLabRelRecordByEmployeeIds(employees, orgs, Boolean.FALSE).length);
        assertEquals(world.laborRecord, HRPIEmployeeRepository.getLabRelRecordByPersonIds(
                Collections.singleton(world.person), null)[0].getLong("id"));
        // A labor record filtered to the HR org finds none for this R&D person.
        assertEquals(0, HRPIEmployeeRepository.getLabRelRecordByPersonIds(Collections.singleton(world.person),
                Collections.singleton(PersonWorld.ORG_HR)).length);
        assertEquals(1, HRPIEmployeeRepository.getLaborRecord(Collections.singletonList(world.laborRecord)).length);
        assertEquals(world.laborRecord, HRPIEmployeeRepository.getLaborRecord(world.employee, PersonWorld.COMPANY)
                .getLong("id"));
    }

    @Test
    void labourTypeAndStatusClassesPageTheEmployees() {
        // Both PersonWorld sets fall under class id 1010, so the count is at least 2 and may
        // include rows of other tests.
        List<Long> typeClasses = Collections.singletonList(1010L);
        List<Long> statusClasses = Collections.singletonList(1010L);
        int count = HRPIEmployeeRepository.countEmpentrelByByTypeclsAndStatusCls(typeClasses, statusClasses);
        assertTrue(count >= 2);
        // The arguments after the field list are a starting id and a page size. Starting at 0 with
        // the full count returns every matching relation.
        DynamicObject[] page = HRPIEmployeeRepository.listEmpentrelByByTypeclsAndStatusCls(typeClasses, statusClasses,
                "id", 0, count);
        assertTrue(StoreRows.ids(page).containsAll(Arrays.asList(world.empentrel, other.empentrel)));
        // Starting at world.empentrel with size 1 gives the single next id above it.
        DynamicObject[] next = HRPIEmployeeRepository.listEmpentrelByByTypeclsAndStatusCls(typeClasses, statusClasses,
                "id", world.empentrel, 1);
        assertEquals(1, next.length);
        assertTrue(next[0].getLong("id") > world.empentrel, "the next id after the given one");
        // With status class 1040, world's relation is not returned.
        List<Long> left = Collections.singletonList(1040L);
        assertFalse(StoreRows.ids(HRPIEmployeeRepository.listEmpentrelByByTypeclsAndStatusCls(typeClasses, left, "id", 0,
                HRPIEmployeeRepository.countEmpentrelByByTypeclsAndStatusCls(typeClasses, left))).contains(world.empentrel));
    }

    @Test
    void employeeEntitiesMustBeRegisteredAsSuch() {
        assertEquals(world.empjobrel, HRPIEmployeeRepository.listEmployeeAttachs(world.employee, "hrpi_empjobrel")[0]
                .getLong("id"));
        assertEquals(1, HRPIEmployeeRepository.listBatchEmployeeAttachs(employees, new QFilter("job", "=",
                PersonWorld.JOB), "hrpi_empjobrel").length);
        assertEquals(world.empjobrel, HRPIEmployeeRepository.listFieldsEmployeeAttachs(employees, "id,job.id",
                "hrpi_empjobrel")[0].getLong("id"));
        assertEquals(1, HRPIEmployeeRepository.listBatchEmployeeAttachsByPerson(Collections.singletonList(world.person),
                null, "hrpi_empjobrel").length);
        assertThrows(KDBizException.class, () -> HRPIEmployeeRepository.listEmployeeAttachs(world.employee,
                "hrpi_pernontsprop"));
        assertEquals(PersonWorld.JOB, HRPIEmployeeRepository.listEmpJobRels(employees)[0].getLong("job.id"));

        // The result is keyed by entity name, then by employee id.
        Map<String, Map<Long, DynamicObject>> info = HRPIEmployeeRepository.loadEmployeeInfo(Collections.singleton(world.employee));
        assertEquals(world.number, info.get("hrpi_employee").get(world.employee).getString("empnumber"));
        assertEquals(world.empentrel, info.get("hrpi_empentrel").get(world.employee).getLong("id"));
        // Position holders on a day after both sets start include both relations; a day before
        // they start excludes world's.
        assertTrue(StoreRows.ids(HRPIEmployeeRepository.getEmpPos(TestData.date("2024-01-01"),
                Collections.singletonList(PersonWorld.POSITION))).containsAll(Arrays.asList(world.empposorgrel, other.empposorgrel)));
        assertFalse(StoreRows.ids(HRPIEmployeeRepository.getEmpPos(TestData.date("2019-01-01"),
                Collections.singletonList(PersonWorld.POSITION))).contains(world.empposorgrel));
        DynamicObject appointment = StoreRows.version("hrpi_appointremoverel", 0L, "person", world.person,
                "employee", world.employee, "empposrel", world.empposorgrel, "appointdate", "2020-01-01");
        assertEquals(appointment.getLong("id"), HRPIEmployeeRepository.queryAppontRemoveRelDyByFilter(
                new QFilter("empposrel", "=", world.empposorgrel).toArray()).getLong("id"));
    }

    @Test
    void pagingWalksEmployeesByTheirIds() {
        // The arguments are a starting id and a page size. world.employee - 1 with size 1 returns
        // exactly world.employee.
        DynamicObject[] batch = HRPIEmployeeRepository.batchQueryEmployee(world.employee - 1, 1);
        assertEquals(Collections.singletonList(world.employee), StoreRows.ids(batch));
        // Only the key is filled here, the in-service status id; its value is null.
        Map<Object, DynamicObject> inService = new HashMap<>();
        inService.put(PersonWorld.IN_SERVICE, null);
        assertEquals(Collections.singletonList(world.person),
                HRPIEmployeeRepository.getPagePersonId(world.person - 1, 1, inService));

        // A fresh person with the user relation deleted, so the SQL below should list its
        // employee.
        PersonWorld userless = new PersonWorld(PersonWorld.ORG_RD);
        new HRBaseServiceHelper("hrpi_personuserrel").deleteByFilter(new QFilter("id", "=", userless.personUserRel).toArray());
        Map<Object, DynamicObject> labStatus = new HashMap<>();
        // Here the in-service status key maps to the loaded status row.
        labStatus.put(PersonWorld.IN_SERVICE, new HRBaseServiceHelper("hbss_laborrelstatus").loadSingle(PersonWorld.IN_SERVICE));
        // Each row is a map keyed by column name: employee, personindexid, labrelstatusprd and
        // number.
        List<Map<String, Object>> rows = HRPIEmployeeRepository.queryPersonUserRelAndEmpBySql(world.employee, 1000, labStatus);
        Set<Object> found = new LinkedHashSet<>();
        rows.forEach(row -> found.add(row.get("employee")));
        assertTrue(found.contains(userless.employee), "an employee without a system user");
        assertFalse(found.contains(other.employee), "an employee with a system user");
        // get() would throw if the row were missing; the contains check above fails first with a
        // clearer message.
        Map<String, Object> row = rows.stream().filter(r -> r.get("employee").equals(userless.employee)).findFirst().get();
        assertEquals(userless.personIndexId, row.get("personindexid"));
        assertEquals("1", row.get("labrelstatusprd"));
        assertEquals(userless.number, row.get("number"));
    }

    @Test
    void fixIfRepeatNumberKeepsTheLaterStart() {
        // Unsaved rows suffice, since fixIfRepeatNumber works on the array it is given.
        DynamicObject early = StoreRows.row("hrpi_employee", "empnumber", "E1", "startdate", "2020-01-01");
        DynamicObject late = StoreRows.row("hrpi_employee", "empnumber", "E1", "startdate", "2022-01-01");
        DynamicObject single = StoreRows.row("hrpi_employee", "empnumber", "E2", "startdate", "2021-01-01");
        // Two rows share "E1". Only the one with the later startdate is kept even though it comes
        // first, and the unique "E2" row stays, giving 2 rows.
        DynamicObject[] fixed = HRPIEmployeeRepository.fixIfRepeatNumber(new DynamicObject[]{late, early, single});
        assertEquals(2, fixed.length);
        assertTrue(Arrays.asList(fixed).contains(late) && Arrays.asList(fixed).contains(single));
        DynamicObject[] unique = {early, single};
        // With no repeated number, the array comes back with the same rows in the same order.
        assertArrayEquals(unique, HRPIEmployeeRepository.fixIfRepeatNumber(unique));
    }

    @Test
    void employmentRelationLookups() {
        HRPIEmpEntrelRepository repository = HRPIEmpEntrelRepository.getInstance();
        // By employee, the current relation row and its two versions come back.
        assertEquals(3, repository.listDynByEmployeeId(employees).length, "the current row and both versions");
        List<Long> persons = Collections.singletonList(world.person);
        // With null fields every version is returned (3); with "id" only the current row (1).
        assertEquals(3, repository.listDynByPersonId(null, persons).length);
        assertEquals(1, repository.listDynByPersonId("id", persons).length);
        assertEquals(world.empentrel, repository.listDynByNumbers(Collections.singletonList(world.number))[0].getLong("id"));
    }
}
