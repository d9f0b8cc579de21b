/*
 * Tests the agreed-work-location batch end to end. Each test hires employees through InitCenter
 * and runs HRPIControlWorkLocInitServiceImpl over rows keyed by person number. It then reads back
 * either what the batch wrote or the per-row validation messages. The same entity name serves as
 * both the import entity and the written entity.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.controlworkloc.HRPIControlWorkLocInitServiceImpl;

/**
 * Agreed work locations: each row becomes the agreed work location of the employee whose
 * employment covers its start, in effect when open; an employee gets one, and only one row of it
 * in a batch.
 */
class ControlWorkLocInitTest {

    /**
     * Passed twice to batch: as the import entity, and as the entity the rows are written to and
     * read back from.
     */
    private static final String ENTITY = "hrpi_contrworkloc";

    @Test
    void agreedWorkLocationsAreWritten() {
        // hire returns two employee numbers employed from 2019-01-01, so both row starts
        // (2019-01-01 and 2019-02-01) fall inside an employment.
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "WL", 2);
        Batch batch = batch(HRPIControlWorkLocInitServiceImpl.class, ENTITY, ENTITY, task()).save(
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("person", numbers[1], "startdate", "2019-02-01", "enddate", "2020-12-31"))
                .expectDone();

        // The assertions rely on written returning the records in the order of the saved rows, so
        // index 0 belongs to numbers[0].
        DynamicObject[] locations = written(ENTITY, "employee.empnumber,businessstatus,initstatus", batch);
        assertEquals(numbers[0], locations[0].getString("employee.empnumber"));
        // The open row (ending 2999-12-31) is read back with business status 1, and the row ending
        // 2020-12-31 with 2; initstatus is still 1 straight after the save.
        assertEquals("1", locations[0].getString("businessstatus"));
        assertEquals("2", locations[1].getString("businessstatus"));
        assertEquals("1", locations[1].getString("initstatus"));
    }

    @Test
    void anEmployeeGetsOneAgreedWorkLocation() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "WC", 2);
        // A first batch saves an open location for numbers[1], so one already exists for that
        // employee when the next batch is validated.
        batch(HRPIControlWorkLocInitServiceImpl.class, ENTITY, ENTITY, task())
                .save(row("person", numbers[1], "startdate", "2019-01-01", "enddate", "2999-12-31")).expectDone();

        // validate only checks the rows: the two rows of numbers[0] collide with each other, and
        // the row of numbers[1] collides with the record saved above.
        Batch batch = batch(HRPIControlWorkLocInitServiceImpl.class, ENTITY, ENTITY, task()).validate(
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2019-12-31"),
                row("person", numbers[0], "startdate", "2020-01-01", "enddate", "2999-12-31"),
                row("person", numbers[1], "startdate", "2020-01-01", "enddate", "2999-12-31"));

        // The first of the two rows for numbers[0] stays valid while the second gets the duplicate
        // message, so only the later duplicate is refused.
        assertEquals("valid", batch.rowState(0));
        assertEquals("员工协议工作地存在重复，请修改。\n", batch.rowMessage(1));
        assertEquals("员工协议工作地已存在于系统中。\n", batch.rowMessage(2));
    }
}
