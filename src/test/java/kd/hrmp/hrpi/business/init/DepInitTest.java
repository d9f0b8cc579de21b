/*
 * Drives the assignment init services (onboard, onboard with extension, quit) through InitCenter
 * batches that write hrpi_depemp. The tests check what lands in the five WRITTEN entities, the
 * per-row refusal messages, the success-status change and rollback. Every test first creates
 * employees in one task with hire, leavers, or persons plus employ, then passes that same task to
 * the batch. The assign helper builds the two-row save shared by three tests; the other tests
 * build their own rows to reach validation cases.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.dep.HRPIOnboardDepInitServiceImpl;
import kd.hrmp.hrpi.business.init.dep.HRPIQuitDepInitServiceImpl;
import kd.hrmp.hrpi.business.init.ext.HRPIOnboardDepExtInitServiceImpl;

/**
 * The assignment batches. Each row of an employee in service becomes an assignment with
 * its assignment record (company and job from the position; the extension carries the work address
 * over), the personnel file of its type, the flat record and the work role; they take effect with
 * the batch, which asks for the head counts of the positions. A leaver's last assignment also
 * opens the file of leavers from the day after. Rows without a managing scope or with a position
 * of another organisation are refused, and so are the other rows of their employees; a rollback
 * removes the batch's records.
 */
class DepInitTest {

    /**
     * Import entity of the onboard services; assign swaps in hrpi_quitempexp_init for the quit
     * service.
     */
    private static final String ONBOARD = "hrpi_onboardempexp_init";

    /**
     * Every entity an assignment batch writes; the success-status and rollback tests loop over all
     * of them.
     */
    private static final String[] WRITTEN = {"hrpi_depemp", "hrpi_empposorgrel", "hspm_ermanfile",
            "hrpi_emporgrelall", "hrpi_personrolerel"};

    /**
     * Saves two rows, one per employee: numbers[0] into C01.RD on P-RD-02 and numbers[1] into
     * C01.HR on P-HR-01, both from 2019-01-01 to endDate. Only the first row gets firstRowExtras,
     * given as name/value pairs; passing workaddress and Building 7, for example, gives the first
     * row 18 values and leaves the second without a work address. Callers still call expectDone
     * themselves.
     */
    private static Batch assign(Class<?> service, long task, String[] numbers, String endDate,
                                Object... firstRowExtras) {
        Object[] first = new Object[]{"empnumber", numbers[0], "adminorg", "C01.RD", "position", "P-RD-02",
                "apositiontype", "1", "postype", "1010_S", "startdate", "2019-01-01", "enddate", endDate};
        // The two arraycopy calls append the extras after the 16 fixed values, keeping the fixed
        // fields first.
        Object[] withExtras = new Object[first.length + firstRowExtras.length];
        System.arraycopy(first, 0, withExtras, 0, first.length);
        System.arraycopy(firstRowExtras, 0, withExtras, first.length, firstRowExtras.length);
        // The quit service reads the quit import entity and every other service reads ONBOARD; the
        // written entity is hrpi_depemp either way.
        return batch(service, service == HRPIQuitDepInitServiceImpl.class ? "hrpi_quitempexp_init" : ONBOARD,
                "hrpi_depemp", task).save(row(withExtras),
                row("empnumber", numbers[1], "adminorg", "C01.HR", "position", "P-HR-01", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", endDate));
    }

    @Test
    void assignmentsOfEmployeesInServiceAreWrittenAndTakeEffect() {
        long task = task();
        String[] numbers = InitCenter.hire(task, "2019-01-01", "DA", 2);
        // Counted before the batch, so the final comparison isolates what this batch's success
        // change publishes.
        int headcountMessages = headcountMessages();
        Batch batch = assign(HRPIOnboardDepExtInitServiceImpl.class, task, numbers, "2999-12-31",
                "workaddress", "Building 7").expectDone();

        DynamicObject[] assignments = written("hrpi_depemp", "id,employee.empnumber,adminorg.number,position.number", batch);
        // A row's targetid is the id of the assignment it created.
        assertEquals(batch.row(0).getString("targetid"), assignments[0].getString("id"));
        assertEquals("P-RD-02", assignments[0].getString("position.number"));
        DynamicObject[] records = written("hrpi_empposorgrel",
                "depemp.id,company.number,job.number,isprimary,businessstatus,workaddress", batch);
        // Each assignment record points back to its assignment; company C01 and job J01 are not in
        // the row and come from position P-RD-02.
        assertEquals(assignments[0].getLong("id"), records[0].getLong("depemp.id"));
        assertEquals("C01", records[0].getString("company.number"));
        assertEquals("J01", records[0].getString("job.number"));
        assertEquals("1", records[0].getString("isprimary"));
        assertEquals("Building 7", records[0].getString("workaddress"));
        // Only the first row carried a work address, so the second record's is empty.
        assertEquals("", records[1].getString("workaddress"));
        DynamicObject[] files = written("hspm_ermanfile", "number,name,org.number,filetype.number,businessstatus", batch);
        // The personnel file's number is the employee number, its name is "Person " plus that
        // number, and its file type is the row's postype.
        assertEquals(numbers[1], files[1].getString("number"));
        assertEquals("Person " + numbers[1], files[1].getString("name"));
        assertEquals("C01", files[1].getString("org.number"));
        assertEquals("1010_S", files[1].getString("filetype.number"));
        assertEquals("Sample Company", written("hrpi_emporgrelall", "company", batch)[0].getString("company"));
        // One work role relation per row, so two in all.
        assertEquals(2, written("hrpi_personrolerel", "id", batch).length);

        // After changeSuccessStatus every record of every WRITTEN entity has initstatus 2, and the
        // mq_hraction count has grown by exactly one.
        batch.changeSuccessStatus();
        for (String entity : WRITTEN) {
            for (DynamicObject record : written(entity, "initstatus", batch)) {
                assertEquals("2", record.getString("initstatus"), entity);
            }
        }
        assertEquals(headcountMessages + 1, headcountMessages());
    }

    @Test
    void aLeaversLastAssignmentOpensTheFileOfLeavers() {
        long task = task();
        // Two leavers employed from 2019-01-01 who left on 2020-06-30; their rows end on the same
        // day.
        String[] numbers = InitCenter.leavers(task, "2019-01-01", "2020-06-30", "DL", 2);
        Batch batch = assign(HRPIQuitDepInitServiceImpl.class, task, numbers, "2020-06-30").expectDone();

        DynamicObject[] files = written("hspm_ermanfile", "number,filetype.number,startdate,enddate,businessstatus", batch);
        // Four files for two rows: each leaver's 1010_S file, read back with business status -1,
        // then a 1050_S file with status 1 starting 2020-07-01, the day after the 2020-06-30 end;
        // index 2 is the one for numbers[0].
        assertEquals(4, files.length);
        assertEquals("1010_S", files[0].getString("filetype.number"));
        assertEquals("-1", files[0].getString("businessstatus"));
        assertEquals(numbers[0], files[2].getString("number"));
        assertEquals("1050_S", files[2].getString("filetype.number"));
        assertEquals(TestData.date("2020-07-01"), files[2].getDate("startdate"));
        assertEquals("1", files[2].getString("businessstatus"));
        // The second assignment record is flagged as the latest record.
        assertEquals(1, written("hrpi_empposorgrel", "islatestrecord", batch)[1].getInt("islatestrecord"));
    }

    @Test
    void rowsWithoutAManagingScopeOrWithAPositionOfAnotherOrganisationAreRefusedWithTheirEmployeesRows() {
        long task = task();
        // The scoped employee comes from hire; the other is only created and employed, which
        // leaves it without a managing scope, as the message for row 1 shows.
        String[] scoped = InitCenter.hire(task, "2019-01-01", "DC", 1);
        String[] unscoped = InitCenter.persons(task, "DC", 1);
        InitCenter.employ(task, "2019-01-01", unscoped);

        // Row 0 puts P-RD-02 under C01.HR and row 1 belongs to the unscoped employee. Row 2 has
        // nothing wrong of its own and is refused only because row 0 of the same employee failed.
        Batch batch = batch(HRPIOnboardDepInitServiceImpl.class, ONBOARD, "hrpi_depemp", task).validate(
                row("empnumber", scoped[0], "adminorg", "C01.HR", "position", "P-RD-02", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2019-12-31"),
                row("empnumber", unscoped[0], "adminorg", "C01.HR", "position", "P-HR-01", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", scoped[0], "adminorg", "C01.HR", "position", "P-HR-01", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2020-01-01", "enddate", "2999-12-31"));

        // The batch itself finishes as done; the refusals are per row.
        assertEquals("done", batch.state(), batch.message());
        assertEquals("组织下没有该岗位信息。\n", batch.rowMessage(0));
        assertEquals("没有此员工的所属管理范围信息。\n", batch.rowMessage(1));
        assertEquals("该员工存在其他错误数据。", batch.rowMessage(2));
    }

    @Test
    void withChecksSkippedARowWithoutAManagingScopeIsRefusedAndTheOthersAreWritten() {
        long task = task();
        String[] scoped = InitCenter.hire(task, "2019-01-01", "DK", 1);
        String[] unscoped = InitCenter.persons(task, "DK", 1);
        InitCenter.employ(task, "2019-01-01", unscoped);

        // skipChecks goes straight to saving: the scoped row is written, while the unscoped row is
        // still refused during the save, with a message different from the one validation gives.
        Batch batch = batch(HRPIOnboardDepInitServiceImpl.class, ONBOARD, "hrpi_depemp", task).skipChecks().save(
                row("empnumber", scoped[0], "adminorg", "C01.RD", "position", "P-RD-02", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"),
                row("empnumber", unscoped[0], "adminorg", "C01.HR", "position", "P-HR-01", "apositiontype", "1",
                        "postype", "1010_S", "startdate", "2019-01-01", "enddate", "2999-12-31"));

        assertEquals("done", batch.state(), batch.message());
        assertEquals("无所属管理范围与此任职对应，请核对数据。", batch.rowMessage(1));
        // Only the scoped employee's assignment is written.
        assertEquals(1, written("hrpi_depemp", "id", batch).length);
    }

    @Test
    void aRollbackRemovesTheBatchsRecords() {
        long task = task();
        String[] numbers = InitCenter.hire(task, "2019-01-01", "DR", 2);
        Batch batch = assign(HRPIOnboardDepInitServiceImpl.class, task, numbers, "2999-12-31").expectDone();

        // Once rollbackAll is done, no record of any WRITTEN entity carries this batch's number in
        // initbatch.
        batch.rollbackAll().expectDone();
        for (String entity : WRITTEN) {
            assertEquals(0, new HRBaseServiceHelper(entity).query("id",
                    new QFilter[]{new QFilter("initbatch", "=", batch.number)}).length, entity);
        }
    }

    /**
     * Counts mq_hraction records with one fixed msgpubno; only the difference before and after
     * changeSuccessStatus is asserted, so records left by other runs don't affect the result.
     */
    private static int headcountMessages() {
        return new HRBaseServiceHelper("mq_hraction").query("id",
                new QFilter[]{new QFilter("msgpubno", "=", "MP20221226001023")}).length;
    }
}
