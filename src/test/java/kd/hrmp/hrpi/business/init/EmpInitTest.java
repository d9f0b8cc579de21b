/*
 * Exercises the employee init services through InitCenter batches. The entry services write an
 * employee to hrpi_employee and a labour relation to hrpi_empentrel. The non-entry service also
 * writes a record of the time outside the company to hrpi_empnonentrel. The tests start from
 * persons alone because these batches create the employees themselves. The rollback test adds a
 * managing scope batch in the same task to show the order in which the batches must be rolled
 * back.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.current;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.unique;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.cmp.HRPIOnboardCmpInitServiceImpl;
import kd.hrmp.hrpi.business.init.emp.HRPIEmpEntInitServiceImpl;
import kd.hrmp.hrpi.business.init.emp.HRPIEmpNonEntInitServiceImpl;
import kd.hrmp.hrpi.business.init.ext.HRPIEmpEntInitExtServiceImpl;

/**
 * The employee batches. Employees in service get an open labour relation in the period of
 * service (the extension carries the special-work flag over); employees who left get an ended one
 * and the time out of the company from the day after; rows whose person, number, type or status
 * don't fit are refused; and the employees of a task are rolled back only after its managing
 * scopes.
 */
class EmpInitTest {

    /**
     * Import entity of the entry services; it is paired with hrpi_empentrel as the written entity.
     */
    private static final String EMPLOYED = "hrpi_empentrel_init";

    @Test
    void employeesInServiceGetAnOpenLabourRelation() {
        long task = task();
        // persons rather than hire, because the batch under test creates the employees.
        String[] numbers = InitCenter.persons(task, "EE", 2);
        Batch batch = batch(HRPIEmpEntInitExtServiceImpl.class, EMPLOYED, "hrpi_empentrel", task).save(
                row("empnumber", numbers[0], "laborreltype", "1010_S", "laborrelstatus", "1010_S",
                        "startdate", "2019-01-01", "isspecialwork", true),
                row("empnumber", numbers[1], "laborreltype", "1010_S", "laborrelstatus", "1010_S",
                        "startdate", "2020-01-01"))
                .expectDone();

        // The first row's targetid is the id of the employee it created.
        DynamicObject[] employees = written("hrpi_employee", "id,person.number,empnumber,startdate,enddate", batch);
        assertEquals(batch.row(0).getString("targetid"), employees[0].getString("id"));
        assertEquals(numbers[0], employees[0].getString("person.number"));
        DynamicObject[] relations = written("hrpi_empentrel",
                "employee.id,labrelstatusprd.id,enddate,isspecialwork,firststartdate", batch);
        assertEquals(employees[0].getLong("id"), relations[0].getLong("employee.id"));
        // The row's status 1010_S is read back as status period id 1010.
        assertEquals(1010L, relations[0].getLong("labrelstatusprd.id"));
        // No enddate was given, so the relation stays open until 2999-12-31, and firststartdate
        // takes the row's start.
        assertEquals(TestData.date("2999-12-31"), relations[0].getDate("enddate"));
        assertEquals(TestData.date("2019-01-01"), relations[0].getDate("firststartdate"));
        assertTrue(relations[0].getBoolean("isspecialwork"));
        // The second row gave no isspecialwork and reads back false; no time outside the company
        // is written for employees in service.
        assertFalse(relations[1].getBoolean("isspecialwork"));
        assertEquals(0, written("hrpi_empnonentrel", "id", batch).length);
    }

    @Test
    void employeesWhoLeftGetTheTimeOutOfTheCompany() {
        long task = task();
        String[] numbers = InitCenter.persons(task, "EN", 2);
        // The non-entry service reads hrpi_empnonentrel_init, but its relations are still written
        // to hrpi_empentrel.
        Batch batch = batch(HRPIEmpNonEntInitServiceImpl.class, "hrpi_empnonentrel_init", "hrpi_empentrel", task).save(
                row("empnumber", numbers[0], "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                        "startdate", "2015-01-01", "enddate", "2020-01-31"),
                row("empnumber", numbers[1], "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                        "startdate", "2016-01-01", "enddate", "2021-12-31"))
                .expectDone();

        DynamicObject[] relations = written("hrpi_empentrel", "labrelstatusprd.id,enddate", batch);
        assertEquals(1020L, relations[0].getLong("labrelstatusprd.id"));
        assertEquals(TestData.date("2020-01-31"), relations[0].getDate("enddate"));
        DynamicObject[] outside = written("hrpi_empnonentrel", "employee.empnumber,startdate,enddate", batch);
        assertEquals(numbers[0], outside[0].getString("employee.empnumber"));
        // The time outside starts the day after the relation ends: 2020-01-31 gives 2020-02-01,
        // and 2021-12-31 rolls over into 2022-01-01; it stays open until 2999-12-31.
        assertEquals(TestData.date("2020-02-01"), outside[0].getDate("startdate"));
        assertEquals(TestData.date("2022-01-01"), outside[1].getDate("startdate"));
        assertEquals(TestData.date("2999-12-31"), outside[1].getDate("enddate"));
    }

    @Test
    void rowsWhosePersonNumberTypeOrStatusDoNotFitAreRefused() {
        long task = task();
        String[] numbers = InitCenter.persons(task, "EC", 3);
        // numbers[2] gets an employee here through employ, so row 2 collides with an existing
        // employee.
        InitCenter.employ(task, "2019-01-01", numbers[2]);
        String otherType = unique("LT");
        // A new labour relation type with a unique number, which row 1 combines with status
        // 1020_S.
        DynamicObject type = new HRBaseServiceHelper("hbss_laborreltype").generateEmptyDynamicObject();
        type.set("number", otherType);
        type.set("name", "Intern");
        new HRBaseServiceHelper("hbss_laborreltype").saveOne(type);

        // Row 0 is the only valid row. Row 1 gets two messages in order. Row 3 uses a unique
        // number that belongs to no person.
        Batch batch = batch(HRPIEmpEntInitServiceImpl.class, EMPLOYED, "hrpi_empentrel", task).validate(
                row("empnumber", numbers[0], "laborreltype", "1010_S", "laborrelstatus", "1010_S", "startdate", "2020-01-01"),
                row("empnumber", numbers[1], "laborreltype", otherType, "laborrelstatus", "1020_S", "startdate", "2020-01-01"),
                row("empnumber", numbers[2], "laborreltype", "1010_S", "laborrelstatus", "1010_S", "startdate", "2020-01-01"),
                row("empnumber", unique("EC"), "laborreltype", "1010_S", "laborrelstatus", "1010_S", "startdate", "2020-01-01"));

        assertEquals("valid", batch.rowState(0));
        assertEquals("填写的“用工关系类型”和“用工关系状态”不匹配。\n在职相关的用工关系状态不能为空。\n", batch.rowMessage(1));
        assertEquals("已存在此工号的职业信息。\n", batch.rowMessage(2));
        assertEquals("未初始化此工号的自然人信息。\n", batch.rowMessage(3));
    }

    @Test
    void employeesAreRolledBackOnlyAfterTheTasksManagingScopes() {
        long task = task();
        String[] numbers = InitCenter.persons(task, "ER", 1);
        Batch employees = batch(HRPIEmpEntInitServiceImpl.class, EMPLOYED, "hrpi_empentrel", task)
                .save(row("empnumber", numbers[0], "laborreltype", "1010_S", "laborrelstatus", "1010_S",
                        "startdate", "2019-01-01"))
                .expectDone();
        // The managing scope batch runs in the same task as the employee batch it depends on.
        Batch scopes = batch(HRPIOnboardCmpInitServiceImpl.class, "hrpi_managingscope_init", "hrpi_managingscope", task)
                .save(row("empnumber", numbers[0], "isprimaryscope", true, "startdate", "2019-01-01",
                        "enddate", "2999-12-31"))
                .expectDone();

        // While the task's managing scopes remain, rolling back the employees leaves the batch
        // failed with a message; no expectDone follows this call.
        employees.rollbackAll();
        assertEquals("failed", employees.state());
        assertEquals("回滚失败，本次任务的任职经历数据、所属管理范围数据必须全部回滚成功，才可执行职业信息数据的回滚。",
                employees.message());

        // Scopes first, then employees: afterwards current finds neither employee nor relation for
        // the number, and the scope batch's hrpi_cmpemp records are gone.
        scopes.rollbackAll().expectDone();
        employees.rollbackAll().expectDone();
        assertEquals(0, current("hrpi_employee", "id", "empnumber", numbers[0]).length);
        assertEquals(0, current("hrpi_empentrel", "id", "empnumber", numbers[0]).length);
        assertEquals(0, written("hrpi_cmpemp", "id", scopes).length);
    }
}
