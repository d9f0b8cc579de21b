/*
 * Runs the trial-period init service and checks both what a saved batch writes and when the
 * probation flag appears. Rows name employees from InitCenter.hire. written(...) reads
 * hrpi_trialperiod and hrpi_trialperiodrst rows back in row order, and current(...) reads the
 * employees' labour relations. The flag and the result's init status change only after
 * batch.changeSuccessStatus, so the first test depends on the order save, expectDone, then
 * changeSuccessStatus.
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
import kd.hrmp.hrpi.business.init.trialperiod.HRPITrialPeriodInitServiceImpl;

/**
 * Trial periods: each row becomes the trial period of the employee with its result, the
 * end and the actual regularisation date completing each other and the planned one following from
 * the length; when the batch takes effect the employees' labour relations are marked as on
 * probation. An employee gets one trial period, within an employment, and its dates must fit.
 */
class TrialPeriodInitTest {

    private static final String ENTITY = "hrpi_trialperiod";

    @Test
    void trialPeriodsAreWrittenWithTheirResultsAndMarkTheProbation() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "TP", 2);
        // Row 0 gives the actual regularisation date and a result, and row 1 gives the end date
        // instead, so each row tests deriving the missing date from the given one.
        Batch batch = batch(HRPITrialPeriodInitServiceImpl.class, ENTITY, ENTITY, task()).save(
                row("person", numbers[0], "startdate", "2019-01-01", "realregulardate", "2019-07-01",
                        "probation", 6, "probationunit", 1, "regstatus", "1", "trialperiodrst", "1"),
                row("person", numbers[1], "startdate", "2019-01-01", "enddate", "2019-03-31",
                        "probation", 2, "probationunit", 2, "regstatus", "1"))
                .expectDone();

        DynamicObject[] periods = written(ENTITY, "id,entrydate,enddate,realregulardate,preregulardate", batch);
        assertEquals(TestData.date("2019-01-01"), periods[0].getDate("entrydate"));
        // The end date is the day before the actual regularisation date: 2019-07-01 gives
        // 2019-06-30.
        assertEquals(TestData.date("2019-06-30"), periods[0].getDate("enddate"));
        // Planned date from the length: 6 with unit 1 from 2019-01-01 gives 2019-07-01, six months
        // on.
        assertEquals(TestData.date("2019-07-01"), periods[0].getDate("preregulardate"));
        // With end date 2019-03-31, the actual regularisation date is the next day, 2019-04-01.
        assertEquals(TestData.date("2019-04-01"), periods[1].getDate("realregulardate"));
        // 2 with unit 2 from 2019-01-01 gives 2019-01-15, two weeks on.
        assertEquals(TestData.date("2019-01-15"), periods[1].getDate("preregulardate"));
        DynamicObject[] results = written("hrpi_trialperiodrst", "probationid,probationrst,enddate", batch);
        // The result row points to its trial period through probationid.
        assertEquals(periods[0].getLong("id"), results[0].getLong("probationid"));
        assertEquals("1", results[0].getString("probationrst"));
        // Row 1 gave no trialperiodrst, yet a result row is still written, and it carries the
        // period's end date.
        assertEquals(TestData.date("2019-03-31"), results[1].getDate("enddate"));
        // Saving alone leaves the labour relation without the probation flag.
        assertFalse(current("hrpi_empentrel", "isprobation", "empnumber", numbers[0])[0].getBoolean("isprobation"));

        // The flags and the init status change only once the batch takes effect.
        batch.changeSuccessStatus();
        assertEquals("2", written("hrpi_trialperiodrst", "initstatus", batch)[1].getString("initstatus"));
        assertTrue(current("hrpi_empentrel", "isprobation", "empnumber", numbers[0])[0].getBoolean("isprobation"));
        assertTrue(current("hrpi_empentrel", "isprobation", "empnumber", numbers[1])[0].getBoolean("isprobation"));
    }

    @Test
    void anEmployeeGetsOneTrialPeriodWithFittingDates() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "TC", 2);
        Batch batch = batch(HRPITrialPeriodInitServiceImpl.class, ENTITY, ENTITY, task()).validate(
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2019-03-31", "regstatus", "1"),
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2019-03-31", "regstatus", "1"),
                row("person", numbers[1], "startdate", "2019-01-01", "enddate", "2019-03-31",
                        "realregulardate", "2019-05-01", "regstatus", "1"),
                row("person", numbers[1], "startdate", "2018-01-01", "realregulardate", "2019-05-01"));

        assertEquals("valid", batch.rowState(0));
        // An identical second row for numbers[0] is refused, while the first stays valid.
        assertEquals("员工试用期信息存在重复，请修改。\n", batch.rowMessage(1));
        // End 2019-03-31 and actual regularisation 2019-05-01 are not one day apart, so the row is
        // refused.
        assertEquals("结束日期必须等于“实际转正日期”前一天。\n", batch.rowMessage(2));
        // The start 2018-01-01 lies before the 2019-01-01 employment and regstatus is missing: two
        // failures, each on its own newline-ended line, in this order.
        assertEquals("没有此员工的企业人信息。\n转正转态不能为空。\n", batch.rowMessage(3));
    }
}
