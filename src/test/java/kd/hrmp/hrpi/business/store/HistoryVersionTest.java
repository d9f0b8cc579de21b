/*
 * Checks the history versions written by the generic person service and the bank card service.
 * Rows are built unsaved with StoreRows.row and wrapped in the parameter maps the service reads:
 * hisDyns for saves and revisions, entityNumber with boIdList for discards and deletes. The stored
 * rows are then read back through HRBaseServiceHelper. versions() folds the non-current rows of
 * one business object into an ordered map of start day to "status:end day", so one assertEquals
 * compares a whole history. Each test starts a new business object with boid 0 and then reads the
 * boid that the save writes back onto the row.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.impl.PerBankCardServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;

/**
 * The history versions that the module's writes keep, through the generic person service (save,
 * revise, discard, delete) and the bank card service (a version with its attachments): versions of
 * time-line entities follow each other, others end one another, and the current row mirrors the
 * version in effect.
 */
class HistoryVersionTest {

    /**
     * One service instance from getInstance is used by every test.
     */
    private static final IPersonGenericService SERVICE = PersonGenericServiceImpl.getInstance();

    private static PersonWorld world;

    @BeforeAll
    static void saveRows() {
        world = new PersonWorld(PersonWorld.ORG_RD);
    }

    /**
     * A new version of an assignment of the world, not saved.
     */
    private static DynamicObject assignment(long boid, String bsed, long adminOrg) {
        // Every call draws a fresh number through StoreRows.unique, so two versions of one object
        // differ in number unless a test copies it. Passing boid 0 creates a new business object;
        // passing an existing boid adds a version to it. Only bsed and the admin organisation vary
        // between calls, and the end date is always 2999-12-31.
        return StoreRows.row("hrpi_depemp", "boid", boid, "number", StoreRows.unique("A"), "person", world.person,
                "employee", world.employee, "cmpemp", world.cmpemp, "adminorg", adminOrg, "position", PersonWorld.POSITION,
                "postype", PersonWorld.MAIN_POST, "isprimary", "0", "startdate", "2020-01-01", "enddate", "2999-12-31",
                "bsed", bsed, "businessstatus", "1", "initstatus", "2");
    }

    private static Map<String, Object> saveParam(DynamicObject... rows) {
        // The collection takes the type of the first row, so all rows must belong to one entity
        // and at least one row is needed.
        DynamicObjectCollection hisDyns = new DynamicObjectCollection(rows[0].getDynamicObjectType(), null);
        hisDyns.addAll(Arrays.asList(rows));
        Map<String, Object> item = new HashMap<>();
        // The service expects a "data" list of items, each holding its rows under "hisDyns". The
        // lists are built as ArrayList so the service can change them.
        item.put("hisDyns", hisDyns);
        Map<String, Object> param = new HashMap<>();
        param.put("data", new ArrayList<>(Collections.singletonList(item)));
        return param;
    }

    /**
     * Discard and delete name the business objects by entity number and boid list instead of
     * passing rows.
     */
    private static Map<String, Object> boParam(String entityNumber, long boid) {
        Map<String, Object> item = new HashMap<>();
        item.put("entityNumber", entityNumber);
        item.put("boIdList", new ArrayList<>(Collections.singletonList(boid)));
        Map<String, Object> param = new HashMap<>();
        param.put("data", new ArrayList<>(Collections.singletonList(item)));
        return param;
    }

    /**
     * The version rows of the business object (not its current row) by start date, with their
     * data status and end date as "status:yyyy-MM-dd".
     */
    private static Map<String, String> versions(String entityNumber, long boid) {
        Map<String, String> versions = new LinkedHashMap<>();
        // Filtering on iscurrentversion "0" leaves the current row out. Sorting by bsed and then
        // id fixes the order of the LinkedHashMap. If two versions start on the same day, merge
        // joins their strings with a comma in id order, for example "1:2999-12-31,-2:2999-12-31".
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).query("bsed,bsled,datastatus",
                new QFilter[]{new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0")}, "bsed,id")) {
            versions.merge(day(row.getDate("bsed")), row.getString("datastatus") + ":" + day(row.getDate("bsled")),
                    (first, second) -> first + "," + second);
        }
        return versions;
    }

    private static String day(Date date) {
        // Dates are cut to the day, so stored times do not matter when comparing with strings like
        // "2023-05-31".
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> responses(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    private static DynamicObject current(String entityNumber, long boid) {
        return PersonWorld.current(entityNumber, boid);
    }

    @Test
    void successiveVersionsFollowEachOtherAndDiscardMarksThemAll() {
        // A first version starting 2020-01-01 followed by one starting 2023-06-01 ends the first
        // one on the day before, 2023-05-31. It gets status 2, and the newer version keeps status
        // 1 with an open end.
        DynamicObject first = assignment(0L, "2020-01-01", PersonWorld.ORG_RD);
        assertEquals(Boolean.TRUE, SERVICE.saveBatch(saveParam(first)).get("success"));
        long boid = first.getLong("boid");
        assertTrue(boid != 0L, "the new object's boid is handed back");
        DynamicObject second = assignment(boid, "2023-06-01", PersonWorld.ORG_HR);
        assertEquals(Boolean.TRUE, SERVICE.saveBatch(saveParam(second)).get("success"));

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("2020-01-01", "2:2023-05-31");
        expected.put("2023-06-01", "1:2999-12-31");
        assertEquals(expected, versions("hrpi_depemp", boid));
        DynamicObject current = current("hrpi_depemp", boid);
        assertTrue(current.getBoolean("iscurrentversion"));
        // The current row takes the admin organisation of the version in effect (ORG_HR), while
        // firstbsed keeps the start of the earliest version.
        assertEquals(PersonWorld.ORG_HR, current.getLong("adminorg_id"), "the current row mirrors the version in effect");
        assertEquals(TestData.date("2020-01-01"), current.getDate("firstbsed"));

        assertEquals(Boolean.TRUE, SERVICE.discardBatch(boParam("hrpi_depemp", boid)).get("success"));
        // This query has no iscurrentversion filter, so the current row must also carry status -2
        // after the discard.
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_depemp").query("datastatus",
                new QFilter("boid", "=", boid).toArray())) {
            assertEquals("-2", row.getString("datastatus"));
        }
    }

    @Test
    void aVersionStartingBeforeALaterOneReplacesIt() {
        DynamicObject first = assignment(0L, "2020-01-01", PersonWorld.ORG_RD);
        SERVICE.saveBatch(saveParam(first));
        long boid = first.getLong("boid");
        // Adding 2022-01-01 between 2020-01-01 and 2023-01-01 ends the first version on
        // 2021-12-31. The 2023 version gets status -2 with its end date left at 2999-12-31, and
        // the current row mirrors the inserted COMPANY version. The save results here are not
        // checked; only the resulting history is.
        SERVICE.saveBatch(saveParam(assignment(boid, "2023-01-01", PersonWorld.ORG_HR)));
        SERVICE.saveBatch(saveParam(assignment(boid, "2022-01-01", PersonWorld.COMPANY)));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("2020-01-01", "2:2021-12-31");
        expected.put("2022-01-01", "1:2999-12-31");
        expected.put("2023-01-01", "-2:2999-12-31");
        assertEquals(expected, versions("hrpi_depemp", boid));
        assertEquals(PersonWorld.COMPANY, current("hrpi_depemp", boid).getLong("adminorg_id"));
    }

    @Test
    void savingTheStoredContentAgainWritesNoVersion() {
        DynamicObject first = assignment(0L, "2021-01-01", PersonWorld.ORG_RD);
        SERVICE.saveBatch(saveParam(first));
        long boid = first.getLong("boid");
        DynamicObject again = assignment(boid, "2021-01-01", PersonWorld.ORG_RD);
        // assignment() draws a new number, so the stored number is copied back; otherwise the
        // content would differ and a version would be written.
        again.set("number", current("hrpi_depemp", boid).getString("number"));
        assertEquals(Boolean.TRUE, SERVICE.saveBatch(saveParam(again)).get("success"));
        assertEquals(Collections.singletonMap("2021-01-01", "1:2999-12-31"), versions("hrpi_depemp", boid));
    }

    @Test
    void aVersionEndingBeforeItStartsFailsAndWritesNothing() {
        DynamicObject first = assignment(0L, "2021-01-01", PersonWorld.ORG_RD);
        SERVICE.saveBatch(saveParam(first));
        long boid = first.getLong("boid");
        DynamicObject wrong = assignment(boid, "2024-01-01", PersonWorld.ORG_HR);
        // An end of 2023-01-01 before a start of 2024-01-01 makes the whole save fail with an
        // error text, and the stored history keeps its single version.
        wrong.set("bsled", TestData.date("2023-01-01"));
        Map<String, Object> result = SERVICE.saveBatch(saveParam(wrong));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(String.valueOf(result.get("errInfos")).contains("ends before it starts"));
        assertEquals(Collections.singletonMap("2021-01-01", "1:2999-12-31"), versions("hrpi_depemp", boid));
    }

    @Test
    void reviseChangesTheVersionInPlaceAndKeepsItsFormerContent() {
        DynamicObject first = assignment(0L, "2021-01-01", PersonWorld.ORG_RD);
        SERVICE.saveBatch(saveParam(first));
        long boid = first.getLong("boid");
        // The current row is revised directly; its sourcevid names the version in effect, which
        // the revision must change in place.
        DynamicObject revised = current("hrpi_depemp", boid);
        String formerNumber = revised.getString("number");
        long version = revised.getLong("sourcevid");
        revised.set("sort", 42);
        assertEquals(Boolean.TRUE, SERVICE.reviseVersionBatch(saveParam(revised)).get("success"));

        HRBaseServiceHelper depemps = new HRBaseServiceHelper("hrpi_depemp");
        assertEquals(42, depemps.loadSingle(version).getInt("sort"), "the version itself is changed");
        assertEquals(42, current("hrpi_depemp", boid).getInt("sort"));
        // The former content is kept in a row with status -4, whose sourcevid points back at the
        // revised version. It still holds sort 0 and the original number.
        DynamicObject former = depemps.queryOne("sort,number,sourcevid", new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("datastatus", "=", "-4")});
        assertEquals(version, former.getLong("sourcevid"));
        assertEquals(0, former.getInt("sort"));
        assertEquals(formerNumber, former.getString("number"));
    }

    @Test
    void deleteRemovesEveryRowOfTheObject() {
        DynamicObject first = assignment(0L, "2021-01-01", PersonWorld.ORG_RD);
        SERVICE.saveBatch(saveParam(first));
        long boid = first.getLong("boid");
        assertEquals(Boolean.TRUE, SERVICE.deleteBatch(boParam("hrpi_depemp", boid)).get("success"));
        // The check filters only on boid, so no row of the object may remain, whether current or
        // version.
        assertFalse(new HRBaseServiceHelper("hrpi_depemp").isExists(new QFilter("boid", "=", boid)));
    }

    @Test
    void aNewVersionOfANonTimeEntityEndsTheOthersWithoutReplacingThem() {
        // The hobby entity has no start and end dates of its own. Saving an earlier version
        // (2021-01-01) after a later one (2022-01-01) gives the earlier one status 1 and an open
        // end. The later version gets status 2 and ends on its own start, 2022-01-01, instead of
        // being marked -2.
        DynamicObject first = StoreRows.row("hrpi_perhobby", "boid", 0L, "person", world.person, "bsed", "2022-01-01",
                "initstatus", "2");
        SERVICE.saveBatch(saveParam(first));
        long boid = first.getLong("boid");
        DynamicObject earlier = StoreRows.row("hrpi_perhobby", "boid", boid, "person", world.person, "bsed", "2021-01-01",
                "initstatus", "2");
        assertEquals(Boolean.TRUE, SERVICE.saveBatch(saveParam(earlier)).get("success"));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("2021-01-01", "1:2999-12-31");
        expected.put("2022-01-01", "2:2022-01-01");
        assertEquals(expected, versions("hrpi_perhobby", boid));
    }

    @Test
    void aBankCardVersionKeepsItsAttachments() {
        // The card is saved directly as a version through StoreRows.version, and its id then
        // serves as the boid of the change.
        DynamicObject card = StoreRows.version("hrpi_perbankcard", 0L, "person", world.person, "employee", world.employee,
                "username", "Name " + world.number, "bankcardnum", "6222000011112222", "bsed", "2021-01-01");
        long boid = card.getLong("id");
        // The change is a map of field paths to values in the form modifyPerBankCardResult reads
        // from "dataList". It carries a new card number, an empty purpose list and one attachment
        // given by url and name.
        Map<String, Object> change = new HashMap<>();
        change.put("id", boid);
        change.put("boid", boid);
        change.put("username", "Name " + world.number);
        change.put("bankcardnum", "6222000033334444");
        change.put("cardpurpose.id", Collections.emptyList());
        change.put("person.id", world.person);
        change.put("employee.id", world.employee);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", "/files/card-" + world.number + ".png");
        attachment.put("name", "card.png");
        change.put("attachment", new ArrayList<>(Collections.singletonList(attachment)));
        Map<String, Object> param = new HashMap<>();
        param.put("dataList", Collections.singletonList(change));

        Map<String, Object> result = new PerBankCardServiceImpl().modifyPerBankCardResult(param);
        // The result is checked through its string form, and the whole result is shown if the
        // check fails.
        assertTrue(String.valueOf(result).contains("success=true"), String.valueOf(result));
        DynamicObject current = current("hrpi_perbankcard", boid);
        assertEquals("6222000033334444", current.getString("bankcardnum"));
        long version = current.getLong("sourcevid");
        assertNotEquals(0L, version);
        // Both the business object id and the id of the version the change wrote must have an
        // fs_attachment row named card.png. billpkid is compared as a string, and a missing row
        // yields null so the failure message names the bill id.
        for (long billId : new long[]{boid, version}) {
            DynamicObject bound = new HRBaseServiceHelper("fs_attachment").queryOne("name", new QFilter[]{
                    new QFilter("entitynum", "=", "hrpi_perbankcard"), new QFilter("billpkid", "=", String.valueOf(billId))});
            assertEquals("card.png", bound == null ? null : bound.getString("name"), "attachment of " + billId);
        }
    }
}
