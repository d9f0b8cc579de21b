/*
 * Covers the work-calendar relation init service. On save, a relation's business status follows
 * its end date. On validation, each employee must have exactly one main calendar in effect, and
 * the check is judged over all of that employee's rows, so when one row fails the employee's other
 * rows are refused with a shared message.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.emp.attach.HRPIWorkCalendarRelInitServiceImpl;

/**
 * Work calendars: each row becomes a work calendar relation of the employee, in effect
 * when open; an employee must end up with exactly one main calendar in effect, and a refused row
 * refuses the employee's other rows.
 */
class WorkCalendarInitTest {

    private static final String ENTITY = "hrpi_workcalenrel";

    @Test
    void workCalendarRelationsAreWritten() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "WK", 2);
        Batch batch = batch(HRPIWorkCalendarRelInitServiceImpl.class, ENTITY, ENTITY, task()).save(
                row("person", numbers[0], "ismainwork", true, "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("person", numbers[0], "ismainwork", false, "startdate", "2019-01-01", "enddate", "2019-12-31"),
                row("person", numbers[1], "ismainwork", true, "startdate", "2019-01-01", "enddate", "2999-12-31"))
                .expectDone();

        DynamicObject[] relations = written(ENTITY, "id,employee.empnumber,ismainwork,businessstatus", batch);
        // Each batch row records the id of the relation it produced in targetid.
        assertEquals(batch.row(0).getString("targetid"), relations[0].getString("id"));
        assertTrue(relations[0].getBoolean("ismainwork"));
        // The open-ended row (2999-12-31) is in effect with status 1, while the row ending
        // 2019-12-31 gets status 2.
        assertEquals("1", relations[0].getString("businessstatus"));
        assertEquals("2", relations[1].getString("businessstatus"));
        assertEquals(numbers[1], relations[2].getString("employee.empnumber"));
    }

    @Test
    void anEmployeeNeedsOneMainCalendarInEffect() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "WM", 2);
        Batch batch = batch(HRPIWorkCalendarRelInitServiceImpl.class, ENTITY, ENTITY, task()).validate(
                row("person", numbers[0], "ismainwork", false, "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("person", numbers[0], "ismainwork", false, "startdate", "2019-01-01", "enddate", "2019-12-31"),
                row("person", numbers[1], "ismainwork", true, "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("person", numbers[1], "ismainwork", true, "startdate", "2020-01-01", "enddate", "2999-12-31"));

        // numbers[0] has no main calendar: row 1 carries the rule's message, and row 0 gets the
        // shared message, which, unlike the rule messages, has no trailing newline.
        assertEquals("该员工存在其他错误数据。", batch.rowMessage(0));
        assertEquals("必须要有一个生效中的主工作日历。\n", batch.rowMessage(1));
        assertEquals("该员工存在其他错误数据。", batch.rowMessage(2));
        // numbers[1] has two open main calendars: the later one, starting 2020-01-01, carries the
        // rule's message, and row 2 gets the shared one.
        assertEquals("只允许存在一个生效的主工作日历。\n", batch.rowMessage(3));
    }
}
