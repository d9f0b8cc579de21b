/*
 * The tests build their employees first with InitCenter.hire or InitCenter.leavers under one task,
 * then send the job relation batch under a second task from task(), so the relation batch is
 * judged against employees already in effect. Rows are saved or only validated through the batch,
 * and results are read back with written, which gives the current versions for the batch's number
 * in id order. The assertions index that array by the position each row was sent in.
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
import kd.hrmp.hrpi.business.init.jobrel.HRPIJobrelInitServiceImpl;
import kd.hrmp.hrpi.business.init.jobrel.HRPIQuitJobrelInitServiceImpl;

/**
 * The job level and grade batches. Each row becomes a job relation of the employee whose
 * employment covers its start, its level and grade found in their schemes by the number they were
 * imported by; the open row of an employee in service is in effect, and so is a leaver's last row.
 * A row needs a level or a grade, and an employee in service exactly one open row.
 */
class JobrelInitTest {

    @Test
    void jobRelationsOfEmployeesInServiceFindTheirLevelsAndGrades() {
        // hire writes persons, employees in service from 2019-01-01 and open primary managing
        // scopes, each batch taken into effect, so every job row below starts inside an
        // employment.
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "JR", 2);
        // Employee 0 gets a closed row ending 2020-12-31 and an open row to 2999-12-31, and
        // employee 1 gets one open row with a grade but no level, so both the closed/open split
        // and the grade-only case are covered.
        Batch batch = batch(HRPIJobrelInitServiceImpl.class, "hrpi_empjobrel", "hrpi_empjobrel", task()).save(
                row("person", numbers[0], "joblevelscm", "JLS01", "joblevel", "L1", "jobgradescm", "JGS01",
                        "jobgrade", "G1", "startdate", "2019-01-01", "enddate", "2020-12-31"),
                row("person", numbers[0], "joblevelscm", "JLS01", "joblevel", "L2", "startdate", "2021-01-01",
                        "enddate", "2999-12-31"),
                row("person", numbers[1], "jobgradescm", "JGS01", "jobgrade", "G2", "startdate", "2019-01-01",
                        "enddate", "2999-12-31"))
                .expectDone();

        // Only records whose initbatch is this batch's number and that are current versions come
        // back, ordered by id.
        DynamicObject[] relations = written("hrpi_empjobrel",
                "employee.empnumber,joblevel.number,jobgrade.number,businessstatus,variationtype.id", batch);
        assertEquals(numbers[0], relations[0].getString("employee.empnumber"));
        assertEquals("L1", relations[0].getString("joblevel.number"));
        assertEquals("G1", relations[0].getString("jobgrade.number"));
        // Row 0 ends 2020-12-31 and is not open, so it is not in effect ("2"), while row 1 ends
        // 2999-12-31 and is ("1").
        assertEquals("2", relations[0].getString("businessstatus"));
        assertEquals("L2", relations[1].getString("joblevel.number"));
        assertEquals("1", relations[1].getString("businessstatus"));
        assertEquals("G2", relations[2].getString("jobgrade.number"));
        assertEquals(1010L, relations[2].getLong("variationtype.id"));
    }

    @Test
    void aLeaversLastJobRelationIsInEffect() {
        // Both leavers are employed from 2015-01-01 to 2020-06-30, and the rows below split or
        // cover exactly that span.
        String[] numbers = InitCenter.leavers(task(), "2015-01-01", "2020-06-30", "JQ", 2);
        Batch batch = batch(HRPIQuitJobrelInitServiceImpl.class, "hrpi_empjobrel", "hrpi_empjobrel", task()).save(
                row("person", numbers[0], "joblevelscm", "JLS01", "joblevel", "L1", "startdate", "2015-01-01",
                        "enddate", "2017-12-31"),
                row("person", numbers[0], "joblevelscm", "JLS01", "joblevel", "L2", "startdate", "2018-01-01",
                        "enddate", "2020-06-30"),
                row("person", numbers[1], "jobgradescm", "JGS01", "jobgrade", "G1", "startdate", "2015-01-01",
                        "enddate", "2020-06-30"))
                .expectDone();

        DynamicObject[] relations = written("hrpi_empjobrel", "employee.empnumber,businessstatus", batch);
        // For leaver 0, the row ending 2017-12-31 is "2" and the row ending on the leaving day
        // 2020-06-30 is "1", even though no row runs to 2999-12-31.
        assertEquals("2", relations[0].getString("businessstatus"));
        assertEquals("1", relations[1].getString("businessstatus"));
        assertEquals(numbers[1], relations[2].getString("employee.empnumber"));
        assertEquals("1", relations[2].getString("businessstatus"));
    }

    @Test
    void aRowNeedsALevelOrAGradeAndAnEmployeeOneOpenRow() {
        String[] numbers = InitCenter.hire(task(), "2019-01-01", "JC", 2);
        // validate only runs the checks, and each row's outcome is read from its own row record by
        // position.
        Batch batch = batch(HRPIJobrelInitServiceImpl.class, "hrpi_empjobrel", "hrpi_empjobrel", task()).validate(
                row("person", numbers[0], "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("person", numbers[1], "joblevelscm", "JLS01", "joblevel", "L1", "startdate", "2019-01-01",
                        "enddate", "2019-12-31"));

        // Row 0 carries neither a level nor a grade, and the row message ends with a newline.
        assertEquals("职级和职等至少填一个。\n", batch.rowMessage(0));
        // Row 1 has a level but ends 2019-12-31, so employee 1, who is in service, is left with no
        // row ending 2999-12-31.
        assertEquals("该员工必须有且只有一条结束日期为“2999-12-31”的数据。\n", batch.rowMessage(1));
    }
}
