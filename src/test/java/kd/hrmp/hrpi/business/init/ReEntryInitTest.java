/*
 * Checks the re-entry init service, which links a returning employee number to a former one. Each
 * test builds a leaver and a new hire under one prefix, saves a single re-entry row through
 * reEntry, and reads the current hrpi_empentrel and hrpi_employee versions with current(...). The
 * first test checks the link and the shared mid and personindexid once the batch is done. The
 * second checks that overlapping periods fail the row and leave the relation unlinked.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.current;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.reentry.HRPIReEntryInitServiceImpl;

/**
 * Re-entries: a row links an employee to the employee number it had before, so the new
 * labour relation names the former employee and both employees share one person index and one
 * employment chain; the new employment must start after the former one ended.
 */
class ReEntryInitTest {

    private static final String ENTITY = "hrpi_reentryrelate_init";

    /**
     * Saves one row with service-age scheme 2 and inheritnumber 1; it does not call expectDone, so
     * the caller decides, since the overlap test expects a failed row.
     */
    private static Batch reEntry(String number, String startDate, String formerNumber, String formerStartDate) {
        return batch(HRPIReEntryInitServiceImpl.class, ENTITY, ENTITY, task()).save(row("empnumber", number,
                "oldempnumber", formerNumber, "serviceagescheme", "2", "inheritnumber", "1", "startdate", startDate,
                "oldstartdate", formerStartDate));
    }

    @Test
    void aReturningEmployeeIsLinkedToItsFormerNumber() {
        // The former employment runs from 2010-01-01 to 2018-12-31 and ends before the 2019-06-01
        // hire, so the link is allowed.
        String former = InitCenter.leavers(task(), "2010-01-01", "2018-12-31", "RE", 1)[0];
        String returned = InitCenter.hire(task(), "2019-06-01", "RE", 1)[0];

        Batch batch = reEntry(returned, "2019-06-01", former, "2010-01-01").expectDone();

        assertEquals("saved", batch.rowState(0));
        DynamicObject relation = current("hrpi_empentrel", "oldempnumber,preemployee.empnumber,serviceagescheme",
                "empnumber", returned)[0];
        assertEquals(former, relation.getString("oldempnumber"));
        assertEquals(former, relation.getString("preemployee.empnumber"));
        assertEquals("2", relation.getString("serviceagescheme"));
        DynamicObject formerEmployee = current("hrpi_employee", "mid,person.personindexid", "empnumber", former)[0];
        DynamicObject returnedEmployee = current("hrpi_employee", "mid,person.personindexid", "empnumber", returned)[0];
        // Equal mid and personindexid show the returned employee joined the former one's
        // employment chain and person index.
        assertEquals(formerEmployee.getLong("mid"), returnedEmployee.getLong("mid"));
        assertEquals(formerEmployee.getLong("person.personindexid"), returnedEmployee.getLong("person.personindexid"));
        // The init row itself is stored exactly once for this pair of numbers.
        assertEquals(1, new HRBaseServiceHelper(ENTITY).query("id",
                new QFilter[]{new QFilter("empnumber", "=", returned), new QFilter("oldempnumber", "=", former)}).length);
    }

    @Test
    void aNewEmploymentMustStartAfterTheFormerOneEnded() {
        // Here the former employment runs to 2020-06-30, past the 2019-06-01 start, so the row
        // must fail.
        String former = InitCenter.leavers(task(), "2010-01-01", "2020-06-30", "RF", 1)[0];
        String returned = InitCenter.hire(task(), "2019-06-01", "RF", 1)[0];

        Batch batch = reEntry(returned, "2019-06-01", former, "2010-01-01");

        assertEquals("failed", batch.rowState(0));
        // The message names the number and start date joined by an underscore; startsWith allows
        // more text after it, and the full message is printed if the check fails.
        assertTrue(batch.rowMessage(0).startsWith("“工号_用工开始日期”（" + returned
                + "_2019-06-01）的用工开始日期必须晚于前工号的用工结束日期。"), batch.rowMessage(0));
        // Nothing was linked: the returned employee's relation keeps an empty oldempnumber.
        assertEquals("", current("hrpi_empentrel", "oldempnumber", "empnumber", returned)[0].getString("oldempnumber"));
    }
}
