/*
 * Runs HRPIEmpSupRelInitServiceImpl batches that link the assignments of an employee and a
 * superior as a reporting relation. A BeforeAll step hires staff and manager once, then saves
 * their assignments and marks them successful, so the tests' relation rows have assignments from
 * 2019-01-01 to point at. The relation helper builds rows for that pair. Each test either saves
 * rows and reads hrpi_empsuprel back, or validates rows and reads the row messages.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.current;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.SeedRows;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.dep.HRPIOnboardDepInitServiceImpl;
import kd.hrmp.hrpi.business.init.empsuprel.HRPIEmpSupRelInitServiceImpl;

/**
 * Superior relations: each row names an employee and a superior by employee number,
 * organisation and position, which lead to their assignments in effect at its start; it becomes a
 * reporting relation between them. An employee doesn't report to itself, and the same relation
 * isn't given twice.
 */
class EmpSupRelInitTest {

    /**
     * Import entity; relations are written to hrpi_empsuprel.
     */
    private static final String ENTITY = "hrpi_empsuprel_init";

    /**
     * Set once by assignStaffAndManager and shared by every test; staff sits on P-HR-01 in C01.HR.
     */
    private static String staff;

    /**
     * manager sits on P-RD-02 in C01.RD.
     */
    private static String manager;

    /**
     * changeSuccessStatus follows the save, so the two assignments are in effect before any
     * relation row looks them up.
     */
    @BeforeAll
    static void assignStaffAndManager() {
        long task = task();
        String[] numbers = InitCenter.hire(task, "2019-01-01", "SR", 2);
        staff = numbers[0];
        manager = numbers[1];
        batch(HRPIOnboardDepInitServiceImpl.class, "hrpi_onboardempexp_init", "hrpi_depemp", task).save(
                row("empnumber", staff, "adminorg", "C01.HR", "position", "P-HR-01", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", manager, "adminorg", "C01.RD", "position", "P-RD-02", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"))
                .expectDone().changeSuccessStatus();
    }

    /**
     * Builds one relation row. The subordinate's organisation and position depend on whether
     * number is staff (C01.HR, P-HR-01) or anyone else (C01.RD, P-RD-02). The superior side always
     * points to C01.RD and P-RD-02 whatever superior is passed. The report type is fixed and the
     * relation is open until 2999-12-31.
     */
    private static Map<String, Object> relation(String number, String superior, String startDate) {
        return row("empnumber", number, "adminorg", number.equals(staff) ? "C01.HR" : "C01.RD", "apositiontype", "1",
                "position", number.equals(staff) ? "P-HR-01" : "P-RD-02", "parent_empnumber", superior,
                "parent_adminorg", "C01.RD", "parent_apositiontype", "1", "parent_position", "P-RD-02",
                "reporttype", "1010_S", "startdate", startDate, "enddate", "2999-12-31");
    }

    @Test
    void reportingRelationsLinkTheAssignments() {
        Batch batch = batch(HRPIEmpSupRelInitServiceImpl.class, ENTITY, "hrpi_empsuprel", task())
                .save(relation(staff, manager, "2020-01-01")).expectDone();

        DynamicObject relation = written("hrpi_empsuprel", "person.number,employee.empnumber,depemp.id,superior.number,"
                + "superioremployee.empnumber,superiordepemp.id,superioradminorg.number,reporttype.number,businessstatus",
                batch)[0];
        assertEquals(staff, relation.getString("employee.empnumber"));
        // Both the superior's person number and the superior's employee number equal manager.
        assertEquals(manager, relation.getString("superior.number"));
        assertEquals(manager, relation.getString("superioremployee.empnumber"));
        // The expected ids are those of the assignments currently in effect for each employee, the
        // ones saved in assignStaffAndManager.
        assertEquals(current("hrpi_depemp", "id", "employee.empnumber", staff)[0].getLong("id"),
                relation.getLong("depemp.id"));
        assertEquals(current("hrpi_depemp", "id", "employee.empnumber", manager)[0].getLong("id"),
                relation.getLong("superiordepemp.id"));
        assertEquals("C01.RD", relation.getString("superioradminorg.number"));
        assertEquals("1", relation.getString("businessstatus"));
    }

    @Test
    void theSuperiorsRoleIsTheWorkRoleOfTheSuperiorsPosition() {
        long task = task();
        String[] numbers = InitCenter.hire(task, "2019-01-01", "SW", 2);
        // A fresh work role and a leader position that carries it are seeded; numbers[1] is then
        // assigned to that position.
        long role = SeedRows.save("hbpm_workroleshr", "number", SeedRows.unique("WR"), "name", "Head of research",
                "adminorg", 3000000000003L, "enable", "1", "status", "C");
        String lead = SeedRows.unique("P");
        SeedRows.save("hbpm_positionhr", "number", lead, "name", "Research lead", "adminorg", 3000000000003L,
                "job", 3000000000101L, "workrole", role, "isleader", "1", "enable", "1", "status", "C");
        batch(HRPIOnboardDepInitServiceImpl.class, "hrpi_onboardempexp_init", "hrpi_depemp", task).save(
                row("empnumber", numbers[0], "adminorg", "C01.HR", "position", "P-HR-01", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", numbers[1], "adminorg", "C01.RD", "position", lead, "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"))
                .expectDone().changeSuccessStatus();

        // The superior side names the seeded position, so the superior role read back is that
        // position's work role.
        Batch batch = batch(HRPIEmpSupRelInitServiceImpl.class, ENTITY, "hrpi_empsuprel", task()).save(
                row("empnumber", numbers[0], "adminorg", "C01.HR", "apositiontype", "1", "position", "P-HR-01",
                        "parent_empnumber", numbers[1], "parent_adminorg", "C01.RD", "parent_apositiontype", "1",
                        "parent_position", lead, "reporttype", "1010_S", "startdate", "2020-01-01",
                        "enddate", "2999-12-31"))
                .expectDone();

        assertEquals(role, written("hrpi_empsuprel", "superiorrole.id", batch)[0].getLong("superiorrole.id"));
    }

    @Test
    void anEmployeeDoesNotReportToItselfNorTheSameWayTwice() {
        // Row 0 has manager reporting to itself. Rows 1 and 2 repeat the same relation, and both
        // are refused, not only the later one. Row 3 names a superior number with no employee
        // behind it, and its message begins with that number followed by text naming Research.
        Batch batch = batch(HRPIEmpSupRelInitServiceImpl.class, ENTITY, "hrpi_empsuprel", task()).validate(
                relation(manager, manager, "2020-01-01"),
                relation(staff, manager, "2021-01-01"),
                relation(staff, manager, "2021-01-01"),
                relation(staff, staff + "X", "2021-01-01"));

        assertEquals("该员工不能和自己形成汇报关系。\n", batch.rowMessage(0));
        assertEquals("同一组织人，相同汇报类型，时间不能重叠。\n", batch.rowMessage(1));
        assertEquals("同一组织人，相同汇报类型，时间不能重叠。\n", batch.rowMessage(2));
        assertTrue(batch.rowMessage(3).startsWith(staff + "X在Research下"), batch.rowMessage(3));
    }
}
