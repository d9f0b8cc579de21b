/*
 * Tests the operation service's labour-relation updates. Each seeded record starts on 2023-01-01
 * at law entity 1010 with the description "first". updateLaborRelRecord takes one map per person
 * and organisation, giving a new law entity, a start day and a description. A valid entry is
 * applied to the record in place as its new current version. A refused entry leaves its record
 * untouched and sets success to false, while valid entries in the same batch still apply.
 * doUpdateLaborRelRecord with the leaving flag closes only the record at the named organisation.
 */
package kd.hrmp.hrpi.business.domian.service.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Labour-relation records (hrpi_laborrelrecord) of a person at an organisation moved to another
 * law entity from a day on, or ended the day before a leaving date.
 */
class LaborRelRecordUpdateTest {

    /**
     * Every seeded record starts with this law entity. A change that names it again counts as no
     * change and is refused.
     */
    private static final long LAW_ENTITY = 1010L;

    @Test
    void recordsMoveToTheGivenLawEntityFromTheGivenDay() {
        SyncPeople ann = SyncPeople.inService("SYW");
        SyncPeople bob = SyncPeople.inService("SYW");
        long annRecord = record(ann, SyncPeople.COMPANY);
        long bobRecord = record(bob, SyncPeople.COMPANY);
        // A freshly created law entity, so the move is a real change.
        long lawEntity = lawEntity();

        Map<String, Object> result = HRPIServiceFactory.operationService.updateLaborRelRecord(Arrays.asList(
                change(ann, SyncPeople.COMPANY, lawEntity, "2024-07-01"), change(bob, SyncPeople.COMPANY, lawEntity, "2024-07-01")));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        // The record keeps its id after the move. Its original start date and LRR number survive,
        // and bsed takes the change day.
        for (long record : Arrays.asList(annRecord, bobRecord)) {
            DynamicObject current = current(record);
            assertEquals(lawEntity, current.getLong("lawentity_id"));
            assertEquals(TestData.date("2024-07-01"), current.getDate("bsed"));
            assertEquals("moved", current.getString("description"));
            assertEquals(TestData.date("2023-01-01"), current.getDate("startdate"));
            assertTrue(current.getString("number").startsWith("LRR"), "the number is kept");
        }
    }

    @Test
    void aRefusedRequestAndTheOtherRecordsOfTheBatchStayAsTheyWere() {
        SyncPeople ann = SyncPeople.inService("SYW");
        SyncPeople bob = SyncPeople.inService("SYW");
        long annAtCompany = record(ann, SyncPeople.COMPANY);
        long annAtHr = record(ann, SyncPeople.ORG_HR);
        long bobAtCompany = record(bob, SyncPeople.COMPANY);
        long lawEntity = lawEntity();

        // Ann's change at ORG_HR is valid. Bob's change names the law entity his record already
        // has.
        Map<String, Object> result = HRPIServiceFactory.operationService.updateLaborRelRecord(Arrays.asList(
                change(ann, SyncPeople.ORG_HR, lawEntity, "2024-07-01"),
                change(bob, SyncPeople.COMPANY, LAW_ENTITY, "2024-07-01")));

        assertEquals(Boolean.FALSE, result.get("success"));
        // data maps each refused person id to its reason. Ann, who succeeded, does not appear in
        // it.
        assertEquals(Collections.singletonMap(bob.person, "laborrelrecord exist need not update"), result.get("data"));
        // Ann's valid change is applied even though the batch as a whole reports failure.
        assertEquals(lawEntity, current(annAtHr).getLong("lawentity_id"));
        // Ann's company record was not named and Bob's change was refused, so both keep their law
        // entity and description.
        for (long untouched : Arrays.asList(annAtCompany, bobAtCompany)) {
            assertEquals(LAW_ENTITY, current(untouched).getLong("lawentity_id"));
            assertEquals("first", current(untouched).getString("description"));
            // The one non-current row is the version written when the record was seeded. A second
            // such row would mean the untouched record got a new version.
            assertEquals(1, SyncPeople.rows("hrpi_laborrelrecord", new QFilter("boid", "=", untouched),
                    new QFilter("iscurrentversion", "=", Boolean.FALSE)).length, "no new version");
        }
    }

    @Test
    void aLeaversRecordAtTheOrganisationEndsTheDayBeforeTheLeavingDate() throws ParseException {
        SyncPeople person = SyncPeople.inService("SYW");
        long atCompany = record(person, SyncPeople.COMPANY);
        long atHr = record(person, SyncPeople.ORG_HR);
        // Unlike the change maps, a leaving request carries no law entity, only the person, the
        // organisation and the leaving date.
        Map<String, Object> leaving = new LinkedHashMap<>();
        leaving.put("personid", person.person);
        leaving.put("orgid", SyncPeople.ORG_HR);
        leaving.put("startdate", TestData.date("2024-09-01"));

        // With the flag true, the start date is read as a leaving date. 2024-09-01 gives enddate
        // 2024-08-31, the day before, and sysenddate 2024-09-01 itself.
        Map<String, Object> result = HRPIServiceFactory.operationService.doUpdateLaborRelRecord(
                Collections.singletonList(leaving), true);

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        assertEquals(TestData.date("2024-08-31"), current(atHr).getDate("enddate"));
        assertEquals(TestData.date("2024-09-01"), current(atHr).getDate("sysenddate"));
        // The record at COMPANY keeps its open end of 2999-12-31, because only the named
        // organisation is affected.
        assertEquals(TestData.date("2999-12-31"), current(atCompany).getDate("enddate"));
    }

    @Test
    void requestsWithoutARecordOrADayAreRefused() {
        SyncPeople person = SyncPeople.inService("SYW");
        record(person, SyncPeople.COMPANY);

        // A null day fails validation with "validate error", and the reason is reported per person
        // id under data.
        Map<String, Object> noDay = HRPIServiceFactory.operationService.updateLaborRelRecord(Collections.singletonList(
                change(person, SyncPeople.COMPANY, lawEntity(), null)));
        // The person has no record at ORG_RD, so the lookup finds nothing and the call reports
        // "query data is empty".
        Map<String, Object> noRecord = HRPIServiceFactory.operationService.updateLaborRelRecord(Collections.singletonList(
                change(person, SyncPeople.ORG_RD, lawEntity(), "2024-07-01")));

        assertEquals("validate error", noDay.get("message"));
        assertEquals(Collections.singletonMap(person.person, "startdate is empty"), noDay.get("data"));
        assertEquals("query data is empty", noRecord.get("message"));
    }

    /**
     * Seeds one versioned labour-relation record and returns its id. The LRR prefix plus a fresh
     * id keeps numbers unique, and the first test checks that the prefix survives a move.
     */
    private static long record(SyncPeople person, long org) {
        return SyncPeople.version("hrpi_laborrelrecord", "number", "LRR" + SyncPeople.newId("hrpi_laborrelrecord"),
                "person", person.person, "employee", person.employee, "org", org, "lawentity", LAW_ENTITY,
                "startdate", TestData.date("2023-01-01"), "enddate", TestData.date("2999-12-31"),
                "sysenddate", TestData.date("2999-12-31"), "businessstatus", "1", "description", "first");
    }

    /**
     * Creates an hbss_lawentity row whose number and name come from a fresh id, and returns its
     * id.
     */
    private static long lawEntity() {
        long id = SyncPeople.newId("hbss_lawentity");
        return SyncPeople.plain("hbss_lawentity", "number", "LE" + id, "name", "Law entity " + id, "enable", "1",
                "status", "C");
    }

    /**
     * Builds one change request. A null day stays null instead of going through TestData.date,
     * which the refusal test relies on.
     */
    private static Map<String, Object> change(SyncPeople person, long org, long lawEntity, String day) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("personid", person.person);
        change.put("orgid", org);
        change.put("lawentityid", lawEntity);
        change.put("startdate", day == null ? null : TestData.date(day));
        change.put("description", "moved");
        return change;
    }

    /**
     * Reading by the record id returns the row after an in-place update, that is, its current
     * version.
     */
    private static DynamicObject current(long record) {
        return SyncPeople.one("hrpi_laborrelrecord", new QFilter("id", "=", record));
    }
}
