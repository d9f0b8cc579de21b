/*
 * The tests drive the joiners' and leavers' person-with-employee batches through InitCenter and
 * read their effects three ways: the batch record (state and message), each row's record, and the
 * current versions of the written entities. Every person number comes from unique, so rows from
 * different tests never clash in the shared store. The rollback test sends two batches under one
 * task and relies on their order: the managing scopes batch must be rolled back before the leavers
 * batch. Calling leavers' batch out of that order leaves the leavers in place.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.current;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.unique;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.cmp.HRPIQuitCmpInitServiceImpl;
import kd.hrmp.hrpi.business.init.personemp.HRPIOnPersonEmpInitServiceImpl;
import kd.hrmp.hrpi.business.init.personemp.HRPIQuitPersonEmpInitServiceImpl;

/**
 * The batches of persons with their employees. A batch of leavers writes each person with
 * an ended employee, its labour relation and the time out of the company from the day after it
 * ended; the joiners' batch stops at the licence check; rows of one person whose employments
 * overlap within the batch are refused; and the leavers of a task are rolled back only after its
 * managing scopes.
 */
class PersonEmpInitTest {

    /**
     * Only the start of the batch message is compared, using startsWith, so any text the init
     * center appends after it does not break the test.
     */
    private static final String LICENCE_EXCEEDED = "\u672c\u6b21\u521d\u59cb\u5316\u4eba\u5458\u6570\u91cf\u5df2\u8d85\u51fa\u8bb8\u53ef\u6570\u91cf\uff0c\u8bf7\u68c0\u67e5\u3002";

    @BeforeAll
    static void seed() {
        // Some tests build their batches directly instead of going through InitCenter.leavers,
        // which seeds for itself, so the base data is seeded here once for all of them.
        TestData.seedBaseData();
    }

    @Test
    void leaversAreWrittenWithTheirEndedEmployment() {
        // leavers saves a person-with-employee batch and a managing scopes batch under the task,
        // then takes both into effect.
        String[] numbers = InitCenter.leavers(task(), "2015-01-01", "2020-06-30", "LV", 2);

        for (String number : numbers) {
            // current returns versions ordered by id, and each number has exactly one current
            // employee, so element 0 is that employee.
            DynamicObject employee = current("hrpi_employee", "person.name,laborrelstatus.number,enddate,initstatus",
                    "empnumber", number)[0];
            assertEquals("Person " + number, employee.getString("person.name"));
            assertEquals("1020_S", employee.getString("laborrelstatus.number"));
            assertEquals(TestData.date("2020-06-30"), employee.getDate("enddate"));
            // changeSuccessStatus moved the batch's data from init status "1" to "2".
            assertEquals("2", employee.getString("initstatus"));
        }
        DynamicObject[] relations = current("hrpi_empentrel", "labrelstatusprd.id", "empnumber", numbers[0]);
        assertEquals(1020L, relations[0].getLong("labrelstatusprd.id"));
        DynamicObject[] outside = current("hrpi_empnonentrel", "startdate,enddate", "employee.empnumber", numbers[1]);
        // Worked example: the employment ended on 2020-06-30, so the time out of the company
        // starts the next day, 2020-07-01, and stays open to 2999-12-31.
        assertEquals(TestData.date("2020-07-01"), outside[0].getDate("startdate"));
        assertEquals(TestData.date("2999-12-31"), outside[0].getDate("enddate"));
    }

    @Test
    void joinersBatchStopsAtTheLicenceCheck() {
        // The batch is saved without expectDone, because it is expected to fail. The state check
        // below proves the failure.
        Batch batch = batch(HRPIOnPersonEmpInitServiceImpl.class, "hrpi_personemp_init", "hrpi_pernontsprop", task())
                .save(row("number", unique("JN"), "name", "Joiner", "laborreltype", "1010_S", "laborrelstatus", "1010_S",
                        "startdate", "2020-01-01"),
                        row("number", unique("JN"), "name", "Joiner two", "laborreltype", "1010_S",
                                "laborrelstatus", "1010_S", "startdate", "2021-01-01"));

        assertEquals("failed", batch.state());
        assertTrue(batch.message().startsWith(LICENCE_EXCEEDED), batch.message());
        // The licence check stops the batch before anything is written, so neither persons nor
        // employees exist for its batch number.
        assertEquals(0, written("hrpi_person", "id", batch).length);
        assertEquals(0, written("hrpi_employee", "id", batch).length);
    }

    @Test
    void overlappingEmploymentsOfOnePersonInTheBatchAreRefused() {
        String number = unique("LO");
        // Rows 0 and 1 share a number and their spans overlap from 2018-06-01 to 2018-12-31. Row 2
        // has row 1's exact span but its own number, so it shows that the overlap is judged per
        // person.
        Batch batch = batch(HRPIQuitPersonEmpInitServiceImpl.class, "hrpi_personemp_init", "hrpi_pernontsprop", task())
                .validate(row("number", number, "name", "Twice", "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                        "startdate", "2015-01-01", "enddate", "2018-12-31"),
                        row("number", number, "name", "Twice", "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                                "startdate", "2018-06-01", "enddate", "2019-12-31"),
                        row("number", unique("LO"), "name", "Once", "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                                "startdate", "2018-06-01", "enddate", "2019-12-31"));

        // Both rows of the overlapping pair are refused, not only the later one.
        assertEquals("Excel中已存在该工号员工的职业信息。\n", batch.rowMessage(0));
        assertEquals("Excel中已存在该工号员工的职业信息。\n", batch.rowMessage(1));
        assertEquals("valid", batch.rowState(2));
    }

    @Test
    void leaversAreRolledBackOnlyAfterTheTasksManagingScopes() {
        long task = task();
        String number = unique("LR");
        // Both batches use the same task, because the rollback order is enforced within a task.
        Batch leavers = batch(HRPIQuitPersonEmpInitServiceImpl.class, "hrpi_personemp_init", "hrpi_pernontsprop", task)
                .save(row("number", number, "name", "Rolled", "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                        "startdate", "2015-01-01", "enddate", "2019-06-30"))
                .expectDone();
        Batch scopes = batch(HRPIQuitCmpInitServiceImpl.class, "hrpi_quitmanagescope_init", "hrpi_managingscope", task)
                .save(row("empnumber", number, "isprimaryscope", true, "startdate", "2015-01-01", "enddate", "2019-06-30"))
                .expectDone();

        // rollbackAll does not check the outcome itself, so the refusal can be asserted, and the
        // employee written by the batch is still there.
        leavers.rollbackAll();
        assertEquals("failed", leavers.state());
        assertEquals(1, written("hrpi_employee", "id", leavers).length);

        // The scopes batch is rolled back first, and only then can the leavers batch be rolled
        // back.
        scopes.rollbackAll().expectDone();
        leavers.rollbackAll().expectDone();
        // These are the entities the leavers batch writes, and written filters each one by the
        // leavers batch number, so an empty result means its rows are gone.
        for (String entity : new String[]{"hrpi_person", "hrpi_pernontsprop", "hrpi_percontact", "hrpi_employee",
                "hrpi_empentrel", "hrpi_empnonentrel"}) {
            assertEquals(0, written(entity, "id", leavers).length, entity);
        }
    }
}
