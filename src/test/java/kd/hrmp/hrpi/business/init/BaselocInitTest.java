/*
 * Runs the base-location init services through InitCenter batches. Employees are set up first,
 * then rows naming them by number are saved or only validated. Saved rows are read back with
 * written to check each location's employee and which one is in effect. Validated rows are checked
 * by the message each row gets.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.baseloc.HRPIBaselocationInitServiceImpl;
import kd.hrmp.hrpi.business.init.baseloc.HRPIQuitBaselocationInitServiceImpl;

/**
 * The base location batches. Each row becomes a base location of the employee whose
 * employment covers its start, in effect when it is open (in service) or the last one (leavers);
 * an employee's rows may not overlap, and an employee who has base locations gets no more.
 */
class BaselocInitTest {

    private static final String ENTITY = "hrpi_baselocation";

    @Test
    void baseLocationsOfEmployeesInServiceAreWritten() {
        // Each returned number is used as the row's person value and reads back below as both
        // employee number and person number.
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "BL", 2);
        Batch batch = batch(HRPIBaselocationInitServiceImpl.class, ENTITY, ENTITY, task()).save(
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2019-12-31"),
                row("person", numbers[0], "startdate", "2020-01-01", "enddate", "2999-12-31"),
                row("person", numbers[1], "startdate", "2019-01-01", "enddate", "2999-12-31"))
                .expectDone();

        DynamicObject[] locations = written(ENTITY, "id,employee.empnumber,person.number,bsed,businessstatus", batch);
        // A row's targetid is the id of the location written for it, and index i of written
        // matches row i here.
        assertEquals(batch.row(1).getString("targetid"), locations[1].getString("id"));
        assertEquals(numbers[0], locations[0].getString("employee.empnumber"));
        // Of the first employee's two rows, the closed 2019 one gets status 2 and the open one
        // status 1, with bsed equal to its start date.
        assertEquals("2", locations[0].getString("businessstatus"));
        assertEquals("1", locations[1].getString("businessstatus"));
        assertEquals(TestData.date("2020-01-01"), locations[1].getDate("bsed"));
        assertEquals(numbers[1], locations[2].getString("person.number"));
    }

    @Test
    void aLeaversLastBaseLocationIsInEffect() {
        String[] numbers = InitCenter.leavers(task(), "2015-01-01", "2020-06-30", "BQ", 1);
        Batch batch = batch(HRPIQuitBaselocationInitServiceImpl.class, ENTITY, ENTITY, task()).save(
                row("person", numbers[0], "startdate", "2015-01-01", "enddate", "2017-12-31"),
                row("person", numbers[0], "startdate", "2018-01-01", "enddate", "2020-06-30"))
                .expectDone();

        DynamicObject[] locations = written(ENTITY, "businessstatus", batch);
        // For a leaver no row is open, yet the last row, ending on the leave date, gets status 1
        // and the earlier one 2.
        assertEquals("2", locations[0].getString("businessstatus"));
        assertEquals("1", locations[1].getString("businessstatus"));
    }

    @Test
    void overlappingRowsAndEmployeesWithBaseLocationsAreRefused() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "BC", 2);
        batch(HRPIBaselocationInitServiceImpl.class, ENTITY, ENTITY, task())
                .save(row("person", numbers[1], "startdate", "2019-01-01", "enddate", "2999-12-31")).expectDone();

        // Rows 0 and 1 meet on 2020-06-30, and sharing that single day counts as an overlap that
        // refuses both. Row 2's employee got a base location in the batch above, so it gets the
        // existing-record message instead.
        Batch batch = batch(HRPIBaselocationInitServiceImpl.class, ENTITY, ENTITY, task()).validate(
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2020-06-30"),
                row("person", numbers[0], "startdate", "2020-06-30", "enddate", "2999-12-31"),
                row("person", numbers[1], "startdate", "2020-01-01", "enddate", "2999-12-31"));

        assertEquals("开始时间和结束时间不能重叠。\n", batch.rowMessage(0));
        assertEquals("开始时间和结束时间不能重叠。\n", batch.rowMessage(1));
        assertEquals("系统中已存在该员工常驻工作地信息。\n", batch.rowMessage(2));
    }
}
