/*
 * The tests send person batches through InitCenter, with the person batch's join entities where
 * needed, and check the written records per entity with written, the row records by the position
 * each row was sent in, and the batch record's state and message. Expected messages are kept as
 * escaped constants and compared exactly, except the licence message, which is compared as a
 * prefix. Persons saved by one batch can affect a later batch: the taken-number check and the
 * rollback test both build on an earlier batch within the test, and the rollback test also depends
 * on the order of its two rollbacks.
 */
package kd.hrmp.hrpi.business.init;

import static kd.hrmp.hrpi.business.init.InitCenter.PERSON_JOINS;
import static kd.hrmp.hrpi.business.init.InitCenter.batch;
import static kd.hrmp.hrpi.business.init.InitCenter.row;
import static kd.hrmp.hrpi.business.init.InitCenter.task;
import static kd.hrmp.hrpi.business.init.InitCenter.unique;
import static kd.hrmp.hrpi.business.init.InitCenter.written;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.init.InitCenter.Batch;
import kd.hrmp.hrpi.business.init.emp.HRPIEmpNonEntInitServiceImpl;
import kd.hrmp.hrpi.business.init.ext.HRPIOnboardPersonInitExtServiceImpl;
import kd.hrmp.hrpi.business.init.person.HRPIQuitPersonInitServiceImpl;

/**
 * The person batches of the init center. A batch of leavers writes the persons with their
 * properties, contact, region and time-sliced properties and they take effect with the batch; the
 * joiners' batch, extended or not (HRPIOnboardPersonInitServiceImplTest), stops at the licence
 * check; the persons' own checks refuse rows; and the persons of a task are rolled back only after
 * its employees.
 */
class PersonInitTest {

    /**
     * The batch message is only required to start with this text.
     */
    private static final String LICENCE_EXCEEDED = "\u672c\u6b21\u521d\u59cb\u5316\u4eba\u5458\u6570\u91cf\u5df2\u8d85\u51fa\u8bb8\u53ef\u6570\u91cf\uff0c\u8bf7\u68c0\u67e5\u3002";

    /**
     * These row check messages are compared with a trailing newline appended, matching how each
     * row's message is recorded.
     */
    private static final String BIRTHDAY_NOT_PAST = "\u51fa\u751f\u65e5\u671f\u5e94\u65e9\u4e8e\u5f53\u524d\u65e5\u671f\u3002";

    private static final String DEATH_DATE_WRONG = "\u8eab\u6545\u65e5\u671f\u5fc5\u987b\u65e9\u4e8e\u7cfb\u7edf\u5f53\u524d\u65e5\u671f\uff0c\u4e14\u5fc5\u987b\u665a\u4e8e\u51fa\u751f\u65e5\u671f\u3002";

    private static final String NUMBER_EXISTS = "\u5de5\u53f7\u5df2\u5b58\u5728\uff0c\u8bf7\u5224\u65ad\u662f\u5426\u4e3a\u5de5\u53f7\u590d\u7528\u7684\u518d\u5165\u804c\u5458\u5de5\u3002";

    /**
     * The batch message is compared against this whole text, not just its start.
     */
    private static final String EMPLOYEES_NOT_ROLLED_BACK = "\u56de\u6eda\u5931\u8d25\uff0c\u672c\u6b21\u4efb\u52a1\u7684\u4efb\u804c\u7ecf\u5386\u6570\u636e\u3001\u6240\u5c5e\u7ba1\u7406\u8303\u56f4\u6570\u636e\u3001\u804c\u4e1a\u4fe1\u606f\u6570\u636e\u5fc5\u987b\u5168\u90e8\u56de\u6eda\u6210\u529f\uff0c\u624d\u53ef\u6267\u884c\u57fa\u672c\u4fe1\u606f\u6570\u636e\u7684\u56de\u6eda\u3002";

    /**
     * These are hrpi_person plus the four entities of PERSON_JOINS, which together make up every
     * entity a person batch writes.
     */
    private static final String[] PERSON_ENTITIES = {"hrpi_person", "hrpi_pernontsprop", "hrpi_pertsprop",
            "hrpi_percontact", "hrpi_perregion"};

    @BeforeAll
    static void seed() {
        TestData.seedBaseData();
    }

    /**
     * The status and rollback steps of this batch work on hrpi_pernontsprop, and the join entities
     * let each row carry fields for the properties, contact, region and time-sliced properties.
     */
    private static Batch leaversBatch(long task) {
        return batch(HRPIQuitPersonInitServiceImpl.class, "hrpi_person", "hrpi_pernontsprop", task).join(PERSON_JOINS);
    }

    @Test
    void leaversAreWrittenWithTheirPropertiesAndTakeEffect() {
        String ann = unique("PA");
        String bob = unique("PB");
        // Ann's row carries gender, birthday and phone, and Bob's row carries email and party
        // date, so each joined entity gets a field from at least one row.
        Batch batch = leaversBatch(task()).save(
                row("number", ann, "name", "Ann", "gender", "1010_S", "birthday", "1980-05-01", "phone", "13800000001"),
                row("number", bob, "name", "Bob", "peremail", "bob@example.com", "partydate", "2001-07-01"))
                .expectDone();

        // The batch has been saved but not yet taken into effect, so its persons are still at init
        // status "1".
        DynamicObject[] persons = written("hrpi_person", "id,number,name,initstatus", batch);
        assertEquals(2, persons.length);
        assertEquals(ann, persons[0].getString("number"));
        // The row record's targetid links the row that was sent to the person record it produced.
        assertEquals(batch.row(0).getString("targetid"), persons[0].getString("id"));
        assertEquals("1", persons[1].getString("initstatus"));
        DynamicObject[] properties = written("hrpi_pernontsprop", "person.number,gender.number,birthday", batch);
        assertEquals("1010_S", properties[0].getString("gender.number"));
        assertEquals(TestData.date("1980-05-01"), properties[0].getDate("birthday"));
        DynamicObject[] contacts = written("hrpi_percontact", "person.number,phone,peremail", batch);
        assertEquals("13800000001", contacts[0].getString("phone"));
        assertEquals("bob@example.com", contacts[1].getString("peremail"));
        // Only Bob's row, the second one, carries a party date, so his region record at index 1 is
        // read.
        assertEquals(TestData.date("2001-07-01"), written("hrpi_perregion", "partydate", batch)[1].getDate("partydate"));
        // A time-sliced property is written for each person, even though neither row carried a
        // field for it.
        assertEquals(2, written("hrpi_pertsprop", "person", batch).length);

        // changeSuccessStatus sends the step with source status "1" and already checks that the
        // batch is done.
        batch.changeSuccessStatus();
        for (String entity : PERSON_ENTITIES) {
            // Every record of every person entity has to reach "2", not just hrpi_person.
            for (DynamicObject record : written(entity, "initstatus", batch)) {
                assertEquals("2", record.getString("initstatus"), entity);
            }
        }
    }

    @Test
    void joinersBatchOfTheExtensionStopsAtTheLicenceCheck() {
        String number = unique("PX");
        // The extended joiners' service gets the same entity, target and joins as the leavers'
        // service, so only the service differs.
        Batch batch = batch(HRPIOnboardPersonInitExtServiceImpl.class, "hrpi_person", "hrpi_pernontsprop", task())
                .join(PERSON_JOINS)
                .save(row("number", number, "name", "Xia", "partydate", "2010-07-01"),
                        row("number", unique("PX"), "name", "Yan"));

        assertEquals("failed", batch.state());
        assertTrue(batch.message().startsWith(LICENCE_EXCEEDED), batch.message());
        // The batch failing is also recorded on the second row itself.
        assertEquals("failed", batch.rowState(1));
        assertEquals(0, written("hrpi_person", "id", batch).length);
    }

    @Test
    void personChecksRefuseImpossibleDatesAndTakenNumbers() {
        String taken = unique("PT");
        // This first batch puts a person with the number into the store. It is saved but never
        // taken into effect, yet the number still counts as taken.
        leaversBatch(task()).save(row("number", taken, "name", "Taken")).expectDone();

        // Row 0 is the control case. Row 1 has a birthday in 2999, which is not in the past. Row 2
        // has a death date of 1980, before its 1990 birthday. Row 3 reuses the number saved above.
        Batch batch = leaversBatch(task()).validate(
                row("number", unique("PV"), "name", "Valid", "birthday", "1990-01-01"),
                row("number", unique("PV"), "name", "Unborn", "birthday", "2999-01-01"),
                row("number", unique("PV"), "name", "Dead early", "birthday", "1990-01-01", "deathdate", "1980-01-01"),
                row("number", taken, "name", "Again"));

        // Only the control row passes, and the other three are each refused with their own
        // message.
        assertEquals("valid", batch.rowState(0));
        assertEquals(BIRTHDAY_NOT_PAST + "\n", batch.rowMessage(1));
        assertEquals(DEATH_DATE_WRONG + "\n", batch.rowMessage(2));
        assertEquals(NUMBER_EXISTS + "\n", batch.rowMessage(3));
    }

    @Test
    void personsAreRolledBackOnlyAfterTheTasksEmployees() {
        long task = task();
        String number = unique("PR");
        Batch persons = leaversBatch(task).save(row("number", number, "name", "Rolled")).expectDone();
        // The employee batch is sent under the same task as the persons, which is what makes the
        // persons' rollback wait for it.
        Batch employees = batch(HRPIEmpNonEntInitServiceImpl.class, "hrpi_empnonentrel_init", "hrpi_empentrel", task)
                .save(row("empnumber", number, "laborreltype", "1010_S", "laborrelstatus", "1020_S",
                        "startdate", "2015-01-01", "enddate", "2019-12-31"))
                .expectDone();

        // The persons cannot be rolled back while the task's employees remain, so the batch fails
        // with that message and its person stays.
        persons.rollbackAll();
        assertEquals("failed", persons.state());
        assertEquals(EMPLOYEES_NOT_ROLLED_BACK, persons.message());
        assertEquals(1, written("hrpi_person", "id", persons).length);

        // The employees are rolled back first, and after that the persons' rollback succeeds.
        employees.rollbackAll().expectDone();
        persons.rollbackAll().expectDone();
        // The counts are collected into a list so that a single assertion shows all five entities'
        // leftovers whenever one of them is not empty.
        List<Integer> left = new ArrayList<>();
        for (String entity : PERSON_ENTITIES) {
            left.add(written(entity, "id", persons).length);
        }
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), left);
        // The employee batch's own records are gone too.
        assertEquals(0, written("hrpi_employee", "id", employees).length);
    }
}
