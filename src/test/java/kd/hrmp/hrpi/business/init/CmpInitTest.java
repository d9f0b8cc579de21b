/*
 * Runs the managing-scope init service for employees in service and checks the scopes leavers are
 * left with. A saved row writes both a managing scope and a company employment, linked through
 * cmpemp. Validated rows show per-row refusals, where one bad row refuses its employee's other
 * rows while the batch still finishes.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.current;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.cmp.HRPIOnboardCmpInitServiceImpl;

/**
 * The managing-scope batches (company employment). Each row becomes a managing scope and
 * the company employment it belongs to, both taking effect with the batch; leavers' scopes end
 * with the employment; the scopes of an employee must leave exactly one primary scope in effect,
 * and an employee with a refused row has all its rows refused.
 */
class CmpInitTest {

    /**
     * The init entity the rows are entered in; the service writes to hrpi_managingscope and
     * hrpi_cmpemp.
     */
    private static final String ONBOARD = "hrpi_managingscope_init";

    @Test
    void scopesOfEmployeesInServiceAreWrittenWithTheirCompanyEmployment() {
        long task = task();
        String[] numbers = InitCenter.persons(task, "CE", 2);
        InitCenter.employ(task, "2019-01-01", numbers);
        Batch batch = batch(HRPIOnboardCmpInitServiceImpl.class, ONBOARD, "hrpi_managingscope", task).save(
                row("empnumber", numbers[0], "isprimaryscope", true, "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", numbers[1], "isprimaryscope", true, "startdate", "2019-01-01", "enddate", "2999-12-31"))
                .expectDone();

        DynamicObject[] scopes = written("hrpi_managingscope",
                "cmpemp.id,employee.empnumber,person.number,businessstatus,variationtype.id", batch);
        assertEquals(numbers[0], scopes[0].getString("employee.empnumber"));
        assertEquals(numbers[1], scopes[1].getString("person.number"));
        assertEquals("1", scopes[0].getString("businessstatus"));
        assertEquals(1010L, scopes[0].getLong("variationtype.id"));
        DynamicObject[] employments = written("hrpi_cmpemp", "id,employee.empnumber,isprimaryscope", batch);
        // Here a row's targetid points at the company employment, not the scope, and the scope's
        // cmpemp field holds that same id.
        assertEquals(batch.row(0).getString("targetid"), employments[0].getString("id"));
        assertEquals(employments[0].getLong("id"), scopes[0].getLong("cmpemp.id"));
        // The row's isprimaryscope flag is carried onto the company employment.
        assertTrue(employments[1].getBoolean("isprimaryscope"));

        // After changeSuccessStatus, initstatus reads 2 on both written entities.
        batch.changeSuccessStatus();
        assertEquals("2", written("hrpi_cmpemp", "initstatus", batch)[1].getString("initstatus"));
        assertEquals("2", written("hrpi_managingscope", "initstatus", batch)[1].getString("initstatus"));
    }

    @Test
    void leaversScopesEndWithTheirEmployment() {
        String[] numbers = InitCenter.leavers(task(), "2015-01-01", "2020-06-30", "CL", 2);

        for (String number : numbers) {
            // No batch runs in this test, so these are the scopes left by InitCenter.leavers,
            // found by employee number.
            DynamicObject scope = current("hrpi_managingscope", "enddate,businessstatus,islatestrecord,initstatus",
                    "employee.empnumber", number)[0];
            // The scope ends on the leave date instead of staying open, with status 2, marked
            // latest and already at initstatus 2.
            assertEquals(TestData.date("2020-06-30"), scope.getDate("enddate"));
            assertEquals("2", scope.getString("businessstatus"));
            assertTrue(scope.getBoolean("islatestrecord"));
            assertEquals("2", scope.getString("initstatus"));
        }
    }

    @Test
    void anEffectivePrimaryScopeIsNeededOnceAndNoMore() {
        long task = task();
        String[] numbers = InitCenter.persons(task, "CP", 2);
        InitCenter.employ(task, "2019-01-01", numbers);

        // Employee 0 has two primary scopes in effect and employee 1 has none; row 0 is refused
        // too, not just the second primary row.
        Batch batch = batch(HRPIOnboardCmpInitServiceImpl.class, ONBOARD, "hrpi_managingscope", task).validate(
                row("empnumber", numbers[0], "isprimaryscope", true, "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", numbers[0], "isprimaryscope", true, "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", numbers[1], "isprimaryscope", false, "startdate", "2019-01-01", "enddate", "2999-12-31"));

        // Only the start of the message is fixed, since more text may follow it.
        assertTrue(batch.rowMessage(1).startsWith("存在多条生效的主管理范围。\n"), batch.rowMessage(1));
        assertEquals("invalid", batch.rowState(0));
        assertEquals("不存在生效的主管理范围。\n", batch.rowMessage(2));
    }

    @Test
    void aRefusedRowRefusesTheOtherRowsOfItsEmployee() {
        long task = task();
        String[] numbers = InitCenter.hire(task, "2019-01-01", "CG", 2);

        // Rows 0 and 2 end before they start; rows 1 and 3 are valid alone but share an employee
        // with a refused row.
        Batch batch = batch(HRPIOnboardCmpInitServiceImpl.class, ONBOARD, "hrpi_managingscope", task).validate(
                row("empnumber", numbers[0], "isprimaryscope", false, "startdate", "2019-05-01", "enddate", "2019-03-01"),
                row("empnumber", numbers[0], "isprimaryscope", false, "startdate", "2019-06-01", "enddate", "2019-08-01"),
                row("empnumber", numbers[1], "isprimaryscope", false, "startdate", "2020-06-01", "enddate", "2020-03-01"),
                row("empnumber", numbers[1], "isprimaryscope", false, "startdate", "2020-06-01", "enddate", "2020-08-01"));

        // Row refusals do not fail the batch, which still reaches done. The message for a row
        // refused because of its employee's other row has no trailing newline, unlike the date
        // message.
        assertEquals("done", batch.state(), batch.message());
        assertEquals("结束日期必须晚于或等于开始日期。\n", batch.rowMessage(0));
        assertEquals("该员工存在其他错误数据。", batch.rowMessage(1));
        assertEquals("结束日期必须晚于或等于开始日期。\n", batch.rowMessage(2));
        assertEquals("该员工存在其他错误数据。", batch.rowMessage(3));
        assertFalse("valid".equals(batch.rowState(3)));
    }
}
