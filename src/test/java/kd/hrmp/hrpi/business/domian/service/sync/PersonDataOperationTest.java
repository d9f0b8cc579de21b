/*
 * Exercises saveOrUpdateInfo, doSaveOrUpdate and deleteInfo of the operation service on
 * person-attached entities. A save request maps an entity number to rows built from metadata. A
 * row with a boid becomes a new version of that record, and a row without one creates a record. A
 * row given no bsed is dated today, and one given a bsed keeps it. If one row in a request is
 * invalid, nothing from any entity is saved. Deleting takes record ids, an entity registered as
 * perattached in hrpi_personentityconf, and a flag that decides whether anything is removed.
 */
package kd.hrmp.hrpi.business.domian.service.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Person data saved as new versions in one batch and deleted by id through the
 * operation service.
 */
class PersonDataOperationTest {

    @Test
    void savedRowsBecomeTheCurrentVersionsFromToday() {
        long ann = person("SYO");
        long bob = person("SYO");
        // Seeds a contact for Ann. The returned id is used as the boid of the updating row below.
        long contact = SyncPeople.version("hrpi_percontact", "person", ann, "phone", "13700000001");
        Map<String, DynamicObjectCollection> rows = new LinkedHashMap<>();
        // Because the row carries a boid, it becomes a new version of the existing contact rather
        // than a new contact.
        rows.put("hrpi_percontact", rows("hrpi_percontact", row("hrpi_percontact", "boid", contact, "person", ann,
                "phone", "13700000002")));
        rows.put("hrpi_peraddress", rows("hrpi_peraddress", row("hrpi_peraddress", "person", ann, "addressinfo", "1 Main St"),
                row("hrpi_peraddress", "person", bob, "addressinfo", "2 High St")));

        Map<String, Object> result = HRPIServiceFactory.operationService.saveOrUpdateInfo(rows);

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        // data holds one entry per entity in the request's insertion order, which the
        // LinkedHashMap keeps. Index 1 is therefore the address entity.
        List<?> saved = (List<?>) result.get("data");
        assertEquals(2, saved.size());
        // Two new addresses give four ids, one current row and one version row for each.
        assertEquals(4, ((List<?>) ((Map<?, ?>) saved.get(1)).get("ids")).size(), "current row and version of each address");
        DynamicObject current = SyncPeople.one("hrpi_percontact", new QFilter("id", "=", contact));
        assertEquals("13700000002", current.getString("phone"));
        // No bsed was given, so the new contact version starts today.
        assertTrue(HRDateTimeUtils.dayEquals(new Date(), current.getDate("bsed")));
        for (long person : Arrays.asList(ann, bob)) {
            assertEquals(1, SyncPeople.rows("hrpi_peraddress", new QFilter("person", "=", person),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE)).length);
        }
    }

    @Test
    void givenDatesAreKeptAndARefusedVersionSavesNothing() {
        long person = person("SYO");
        long contact = SyncPeople.version("hrpi_percontact", "person", person, "phone", "13700000003");
        Map<String, DynamicObjectCollection> dated = Collections.singletonMap("hrpi_percontact", rows("hrpi_percontact",
                row("hrpi_percontact", "boid", contact, "person", person, "phone", "13700000004",
                        "bsed", TestData.date("2024-03-01"))));
        // The bsed given on the row is kept as the start of the new current version instead of
        // being replaced by today.
        assertEquals(Boolean.TRUE, HRPIServiceFactory.operationService.doSaveOrUpdate(dated, false).get("success"));
        assertEquals(TestData.date("2024-03-01"),
                SyncPeople.one("hrpi_percontact", new QFilter("id", "=", contact)).getDate("bsed"));

        Map<String, DynamicObjectCollection> refused = new LinkedHashMap<>();
        refused.put("hrpi_percontact", rows("hrpi_percontact", row("hrpi_percontact", "boid", contact, "person", person,
                "phone", "13700000005", "bsed", TestData.date("2024-04-01"))));
        // This address ends (bsled 2024-01-01) before it starts (bsed 2024-04-01), which makes the
        // service refuse the whole request.
        refused.put("hrpi_peraddress", rows("hrpi_peraddress", row("hrpi_peraddress", "person", person,
                "addressinfo", "3 Low St", "bsed", TestData.date("2024-04-01"), "bsled", TestData.date("2024-01-01"))));
        Map<String, Object> result = HRPIServiceFactory.operationService.doSaveOrUpdate(refused, false);

        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("request error.", result.get("message"));
        // The contact row was valid on its own, yet nothing was saved: the phone is still
        // 13700000004 and no address exists.
        assertEquals("13700000004", SyncPeople.one("hrpi_percontact", new QFilter("id", "=", contact)).getString("phone"));
        assertEquals(0, SyncPeople.rows("hrpi_peraddress", new QFilter("person", "=", person)).length);
        // An empty map is answered with a message in the result rather than an exception.
        assertEquals("param is empty.",
                HRPIServiceFactory.operationService.saveOrUpdateInfo(new LinkedHashMap<>()).get("message"));
    }

    @Test
    void deletedRecordsLoseAllTheirVersionsAndOthersStay() {
        // deleteInfo accepts only entities registered as perattached, so the address entity is
        // registered first.
        registerAttached("hrpi_peraddress");
        long ann = person("SYD");
        long bob = person("SYD");
        long annAddress = SyncPeople.version("hrpi_peraddress", "person", ann, "addressinfo", "A");
        long bobAddress = SyncPeople.version("hrpi_peraddress", "person", bob, "addressinfo", "B");
        long kept = SyncPeople.version("hrpi_peraddress", "person", bob, "addressinfo", "C");

        // A null flag still deletes. Only false skips the deletion, as the next test shows.
        Map<String, Object> result = HRPIServiceFactory.operationService.deleteInfo(Arrays.asList(annAddress, bobAddress),
                "hrpi_peraddress", null);

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        // data is the count of records deleted, here 2.
        assertEquals(2, result.get("data"));
        // Filtering by boid shows that both the current rows and their versions are gone.
        assertEquals(0, SyncPeople.rows("hrpi_peraddress", new QFilter("boid", "in", Arrays.asList(annAddress, bobAddress))).length);
        // Bob's other address keeps both its rows, so deletion is limited to the given ids.
        assertEquals(2, SyncPeople.rows("hrpi_peraddress", new QFilter("boid", "=", kept)).length, "current row and version");
    }

    @Test
    void deletingIsRefusedForAnEntityNotAttachedToPersonsAndSkippedWithoutTheBoFlag() {
        registerAttached("hrpi_peraddress");
        long address = SyncPeople.version("hrpi_peraddress", "person", person("SYD"), "addressinfo", "D");
        List<Long> ids = Collections.singletonList(address);

        // hrpi_synclog is not registered as perattached, so the call is refused before anything is
        // deleted, even with the flag true.
        assertEquals("entityname does not exits.",
                HRPIServiceFactory.operationService.deleteInfo(ids, "hrpi_synclog", true).get("message"));
        // With the flag false the call succeeds with 0 deleted, and the address keeps both rows.
        Map<String, Object> skipped = HRPIServiceFactory.operationService.deleteInfo(ids, "hrpi_peraddress", false);
        assertEquals(Boolean.TRUE, skipped.get("success"));
        assertEquals(0, skipped.get("data"));
        assertEquals(2, SyncPeople.rows("hrpi_peraddress", new QFilter("boid", "=", address)).length);
        assertEquals("param is empty.",
                HRPIServiceFactory.operationService.deleteInfo(Collections.emptyList(), "hrpi_peraddress", true).get("message"));
    }

    /**
     * Seeds base data, then a person whose number is the prefix plus a fresh id, and returns the
     * person id.
     */
    private static long person(String prefix) {
        TestData.seedBaseData();
        String number = prefix + SyncPeople.newId("hrpi_person");
        return SyncPeople.version("hrpi_person", "number", number, "name", "Name " + number);
    }

    /**
     * Adds the perattached registration only when it is missing, so running the tests repeatedly
     * does not create duplicate rows.
     */
    private static void registerAttached(String entityNumber) {
        if (SyncPeople.rows("hrpi_personentityconf", new QFilter("entity", "=", entityNumber),
                new QFilter("classify", "=", "perattached")).length == 0) {
            SyncPeople.plain("hrpi_personentityconf", "entity", entityNumber, "classify", "perattached");
        }
    }

    /**
     * Creates an unsaved row from entity metadata with initstatus "2", then applies alternating
     * name and value pairs. An odd count throws on the last index.
     */
    private static DynamicObject row(String entityNumber, Object... nameValues) {
        DynamicObject row = EntityMetadataCache.getDataEntityType(entityNumber).createInstance();
        row.set("initstatus", "2");
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * Wraps the rows in a collection typed by the entity and without a parent, which is the value
     * type the save calls take.
     */
    private static DynamicObjectCollection rows(String entityNumber, DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(entityNumber), null);
        collection.addAll(Arrays.asList(rows));
        return collection;
    }
}
