/*
 * Runs the HRPI service-length init services through InitCenter batches and checks what they write
 * or refuse. Each test first makes employees with InitCenter.hire or InitCenter.leavers under its
 * own prefix, then passes rows that name those employee numbers to batch(...).save or .validate.
 * Saved batches are checked with expectDone before written(...) loads their target rows, and the
 * assertions index those rows in row order. Validated batches are checked row by row through
 * rowState and rowMessage.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.personlen.HRPIPersonlenInitServiceImpl;
import kd.hrmp.hrpi.business.init.personlen.HRPIPersonlenQuitInitServiceImpl;

/**
 * The service length batches. Each row becomes the service length of the employee whose
 * employment covers the date the person joined the company, in effect for employees in service
 * and ended for leavers; an employee gets one, and its dates may not lie ahead or out of order.
 */
class PersonlenInitTest {

    /**
     * Passed as both entity arguments of batch(...) and to written(...).
     */
    private static final String ENTITY = "hrpi_perserlen";

    @Test
    void serviceLengthsOfEmployeesInServiceAreWritten() {
        // Two employee numbers under prefix SL; row 0's joincomdate equals the 2019-01-01 passed
        // here, and row 1's 2019-03-01 lies after it.
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "SL", 2);
        Batch batch = batch(HRPIPersonlenInitServiceImpl.class, ENTITY, ENTITY, task()).save(
                row("person", numbers[0], "joincomdate", "2019-01-01", "firstjoincomdate", "2016-01-01",
                        "joinworktime", "2012-07-01", "adjustworkage", 1.5),
                row("person", numbers[1], "joincomdate", "2019-03-01"))
                .expectDone();

        // The assertions index this result in row order: index 0 is the fully filled row, index 1
        // the row that gives only joincomdate.
        DynamicObject[] lengths = written(ENTITY,
                "employee.empnumber,firstjoincomdate,joinworktime,adjustworkage,businessstatus", batch);
        assertEquals(numbers[0], lengths[0].getString("employee.empnumber"));
        assertEquals(TestData.date("2016-01-01"), lengths[0].getDate("firstjoincomdate"));
        assertEquals(TestData.date("2012-07-01"), lengths[0].getDate("joinworktime"));
        // compareTo rather than equals, so 1.5 read back at another scale, such as 1.50, still
        // passes.
        assertEquals(0, lengths[0].getBigDecimal("adjustworkage").compareTo(new BigDecimal("1.5")));
        // A row that gives only joincomdate is still written, with business status 1 for an
        // employee in service.
        assertEquals("1", lengths[1].getString("businessstatus"));
    }

    @Test
    void leaversServiceLengthsAreEnded() {
        // One leaver employed from 2015-01-01 to 2020-06-30; the row's joincomdate matches that
        // start.
        String[] numbers = InitCenter.leavers(task(), "2015-01-01", "2020-06-30", "SQ", 1);
        Batch batch = batch(HRPIPersonlenQuitInitServiceImpl.class, ENTITY, ENTITY, task())
                .save(row("person", numbers[0], "joincomdate", "2015-01-01")).expectDone();

        DynamicObject length = written(ENTITY, "employee.empnumber,businessstatus", batch)[0];
        assertEquals(numbers[0], length.getString("employee.empnumber"));
        // The quit service writes status 2 where the in-service service wrote 1.
        assertEquals("2", length.getString("businessstatus"));
    }

    @Test
    void anEmployeeGetsOneServiceLengthWithDatesInOrder() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "SC", 2);
        // validate judges each row without saving, so rows can be refused one by one while the
        // others stay valid.
        Batch batch = batch(HRPIPersonlenInitServiceImpl.class, ENTITY, ENTITY, task()).validate(
                row("person", numbers[0], "joincomdate", "2019-01-01"),
                row("person", numbers[0], "joincomdate", "2019-02-01"),
                row("person", numbers[1], "joincomdate", "2019-01-01", "firstjoincomdate", "2019-06-01"));

        // The first row for numbers[0] stays valid; only the repeat at index 1 is refused.
        assertEquals("valid", batch.rowState(0));
        assertEquals("已存在该员工的服务年限信息。\n", batch.rowMessage(1));
        // firstjoincomdate 2019-06-01 falls after joincomdate 2019-01-01, so the row is refused;
        // each refusal message ends with a newline.
        assertEquals("“本次加入集团日期”必须晚于或等于“首次加入集团日期”。\n", batch.rowMessage(2));
    }
}
