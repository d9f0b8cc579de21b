/*
 * Drives the person data write engine against stored data and reads the outcome back. Each test
 * builds rows with TestData.row, groups each entity's rows into one DynamicObjectCollection, and
 * wraps the collections through params as "hisDyns" entries of the "data" list, with caller
 * "hpfs". That bundle then goes to saveBatch, validate, reviseVersionBatch, saveBatchStandard,
 * deleteBatch or discardBatch. Stored rows are read back through HRBaseServiceHelper, and
 * published HR actions are found in mq_hraction by their message number. Ids come from
 * ORM.genLongId and numbers are built from them, so runs and tests never meet on the same rows.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;

/**
 * The generic write engine of person data, reached as HRPIServiceFactory.personGenericService,
 * over entities with a strategy of their own (hrpi_person, hrpi_empentrel with its code rule) and
 * entities that fall back to the strategy of their template (hrpi_baselocation in time,
 * hrpi_perhobby out of time).
 */
class PersonGenericServiceTest {

    /**
     * The labor relation status given to every employee and relation row in these tests.
     */
    private static final long IN_SERVICE = 1010L;

    /**
     * The organisation shared by the assignment, the labor relation record and the file in the
     * linking test, so the engine can match them.
     */
    private static final long ORG = 3000000000002L;

    private final IPersonGenericService service = HRPIServiceFactory.personGenericService;

    @BeforeAll
    static void seed() {
        // Seeds the shared base data once, before any test of the class runs.
        TestData.seedBaseData();
    }

    @Test
    void saveBatchWritesEachEntityThroughItsStrategyAndPublishesTheSavedObjects() {
        // TestData.row gives each row its id before the save, so later rows can already point at
        // Ann's id.
        DynamicObject ann = row("hrpi_person", "name", "Ann", "number", unique("GP"));
        DynamicObject ben = row("hrpi_person", "name", "Ben", "number", unique("GP"));
        String annNumber = unique("GE");
        String benNumber = unique("GE");
        DynamicObject annEmpentrel = empentrel(ann, annNumber);
        DynamicObject benEmpentrel = empentrel(ben, benNumber);
        // The employee id is fresh and stored nowhere; the row only needs a value there.
        DynamicObject annLocation = row("hrpi_baselocation", "person", ann.getLong("id"), "employee", newId(),
                "startdate", TestData.date("2024-03-01"), "enddate", TestData.date("2999-12-31"));
        DynamicObject benHobby = row("hrpi_perhobby", "person", ben.getLong("id"));

        // Four data sets, one per entity, saved in one call; Ann and Ben share a single set
        // because an entity may not appear in two sets.
        Map<String, Object> result = service.saveBatch(params(collection(ann, ben),
                collection(annEmpentrel, benEmpentrel), collection(annLocation), collection(benHobby)));

        // On failure, the engine's message becomes the assertion text.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        assertEquals("Ann", current("hrpi_person", ann).getString("name"));
        // the code rule of hrpi_empentrel numbers each relation by its employee number
        assertEquals(annNumber + "-1", current("hrpi_empentrel", annEmpentrel).getString("number"));
        assertEquals(benNumber + "-1", current("hrpi_empentrel", benEmpentrel).getString("number"));
        // the time strategy opens the version from the start date
        DynamicObject location = current("hrpi_baselocation", annLocation);
        // bsed and bsled must take the row's start and end dates.
        assertEquals(TestData.date("2024-03-01"), location.getDate("bsed"));
        assertEquals(TestData.date("2999-12-31"), location.getDate("bsled"));
        // The hobby is out of time, so only its data status shows the save: "1".
        assertEquals("1", current("hrpi_perhobby", benHobby).getString("datastatus"));
        // The action found is the one naming Ann. Its data lists both persons in saved order, and
        // the hobby under its own entity key.
        Map<String, List<Long>> published = publishedIds("MP20230814001099", "hrpi_person", ann.getLong("id"));
        assertEquals(Arrays.asList(ann.getLong("id"), ben.getLong("id")), published.get("hrpi_person"));
        assertEquals(Collections.singletonList(benHobby.getLong("id")), published.get("hrpi_perhobby"));
    }

    @Test
    void saveBatchOfRowsGivenAsAListAnswersWithTheSuccessOfTheSave() {
        DynamicObject hobby = row("hrpi_perhobby", "person", newId());
        Map<String, Object> item = new HashMap<>();
        // The rows come as a plain ArrayList instead of a DynamicObjectCollection, and without a
        // caller; the save must still succeed.
        item.put("hisDyns", new ArrayList<>(Collections.singletonList(hobby)));
        Map<String, Object> params = new HashMap<>();
        params.put("data", new ArrayList<>(Collections.singletonList(item)));

        Map<String, Object> result = service.saveBatch(params);

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        assertEquals("1", current("hrpi_perhobby", hobby).getString("datastatus"));
    }

    @Test
    void saveBatchNumbersALaborRelationRecordGivenWithoutANumber() {
        DynamicObject record = row("hrpi_laborrelrecord", "person", newId(), "employee", newId(),
                "startdate", TestData.date("2024-01-01"), "enddate", TestData.date("2999-12-31"));
        // The number is nulled so the engine must generate one; the caller is removed too.
        record.set("number", null);
        Map<String, Object> params = params(collection(record));
        params.remove("caller");

        Map<String, Object> result = service.saveBatch(params);

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        String number = current("hrpi_laborrelrecord", record).getString("number");
        // The generated number must be real: not null, not empty, and not the placeholder that
        // validate leaves.
        assertFalse(number == null || number.isEmpty() || "FIXED_NUMBER".equals(number), number);
    }

    @Test
    void saveBatchAskedToSyncUsersHandsTheSavedPersonsToTheUserSync() throws InterruptedException {
        String number = unique("GU");
        DynamicObject cai = row("hrpi_person", "name", "Cai", "number", number);
        DynamicObject caiEmployee = row("hrpi_employee", "person", cai.getLong("id"), "empnumber", number,
                "laborrelstatus", IN_SERVICE, "startdate", TestData.date("2024-01-01"),
                "enddate", TestData.date("2999-12-31"));
        Map<String, Object> params = params(collection(cai), collection(caiEmployee));
        // Asks the engine to hand the saved persons on to the user sync.
        params.put("syncBosUser", Boolean.TRUE);

        assertEquals(Boolean.TRUE, service.saveBatch(params).get("success"));
        // the sync runs on its own pool and logs each employee it is handed
        HRBaseServiceHelper syncLogs = helper("hrpi_synclog");
        QFilter ofCai = new QFilter("number", "=", number);
        // The sync finishes after saveBatch returns, so this polls up to 50 times, 100 ms apart
        // (about 5 seconds), and stops as soon as Cai's log row exists.
        for (int wait = 0; wait < 50 && !syncLogs.isExists(ofCai); wait++) {
            Thread.sleep(100);
        }
        assertTrue(syncLogs.isExists(ofCai));
    }

    @Test
    void validateReportsEachFailedRowAndWritesNothing() {
        DynamicObject person = row("hrpi_person", "name", "Cid", "number", unique("GP"));
        DynamicObject relation = empentrel(person, unique("GE"));
        // The start date lies after the end date, which the engine must reject.
        DynamicObject reversed = row("hrpi_baselocation", "person", person.getLong("id"), "employee", newId(),
                "startdate", TestData.date("2024-05-01"), "enddate", TestData.date("2024-04-30"));
        // A person id of 0 counts as a missing person.
        DynamicObject orphan = row("hrpi_perhobby", "person", 0L);

        Map<String, Object> result = service.validate(params(collection(person), collection(relation),
                collection(reversed), collection(orphan)));

        // failedRows maps each failed row's id to its message. Exactly two failures means the
        // person and relation rows passed.
        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Object, Object> failures = failedRows(result);
        assertEquals("开始日期必须早于或等于结束日期。", failures.get(reversed.getLong("id")));
        assertEquals("请填写“person”。", failures.get(orphan.getLong("id")));
        assertEquals(2, failures.size());
        // while validating, a number the code rule would give is only marked
        assertEquals("FIXED_NUMBER", relation.getString("number"));
        // Nothing is stored, not even the rows that passed validation.
        assertNull(load("hrpi_person", person.getLong("id")));
        assertNull(load("hrpi_empentrel", relation.getLong("id")));
    }

    @Test
    void failedRowsAreLeftOutUnlessAllMustSucceed() {
        DynamicObject good = row("hrpi_perhobby", "person", newId());
        DynamicObject bad = row("hrpi_perhobby", "person", 0L);
        // By default, the batch reports failure but still stores the good row as the current
        // version and leaves out the bad one.
        Map<String, Object> partial = service.saveBatch(params(collection(good, bad)));
        assertEquals(Boolean.FALSE, partial.get("success"));
        assertTrue(load("hrpi_perhobby", good.getLong("id")).getBoolean("iscurrentversion"));
        assertNull(load("hrpi_perhobby", bad.getLong("id")));

        DynamicObject goodToo = row("hrpi_perhobby", "person", newId());
        DynamicObject badToo = row("hrpi_perhobby", "person", 0L);
        Map<String, Object> params = params(collection(goodToo, badToo));
        // With mustAllSuccess set, one bad row keeps the good row from being stored as well.
        params.put("mustAllSuccess", Boolean.TRUE);
        assertEquals(Boolean.FALSE, service.saveBatch(params).get("success"));
        assertNull(load("hrpi_perhobby", goodToo.getLong("id")));
    }

    @Test
    void saveBatchStandardStoresTheRowsAsGiven() {
        long id = newId();
        // The row carries its own boid, current flag and status; the id is then reset to equal the
        // boid, replacing the one TestData.row gave.
        DynamicObject hobby = row("hrpi_perhobby", "person", newId(), "boid", id, "iscurrentversion", Boolean.TRUE,
                "datastatus", "1");
        hobby.set("id", id);

        Map<String, Object> result = service.saveBatchStandard(params(collection(hobby)));

        assertEquals(Boolean.TRUE, result.get("success"));
        // Only one row has that boid, so the standard save made no history copy.
        assertEquals(1, helper("hrpi_perhobby").query("id", new QFilter[]{new QFilter("boid", "=", id)}).length,
                "no history version is made");
        // person_id reads the id of the base-data field person.
        assertEquals(hobby.getLong("person_id"), load("hrpi_perhobby", id).getLong("person_id"));
    }

    @Test
    void reviseVersionBatchRewritesTheVersionAndKeepsItsFormerContent() {
        DynamicObject location = row("hrpi_baselocation", "person", newId(), "employee", newId(),
                "startdate", TestData.date("2024-01-01"), "enddate", TestData.date("2999-12-31"));
        // The first save makes the new object's id its boid, and adds a non-current version in
        // status "1", fetched below.
        assertEquals(Boolean.TRUE, service.saveBatch(params(collection(location))).get("success"));
        long boid = location.getLong("id");
        DynamicObject version = versions(boid, "1").get(0);
        version.set("startdate", TestData.date("2023-07-01"));
        // The version is moved to start earlier, in both the business start and the stored start.
        version.set("bsed", TestData.date("2023-07-01"));

        Map<String, Object> result = service.reviseVersionBatch(params(collection(version)));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        // The revised version row itself now holds the new start.
        assertEquals(TestData.date("2023-07-01"), load("hrpi_baselocation", version.getLong("id")).getDate("startdate"));
        // A copy in status "-4" keeps the version's former start.
        assertEquals(TestData.date("2024-01-01"), versions(boid, "-4").get(0).getDate("startdate"));
        // The current row (whose id is the boid) follows the revision in its bsed.
        assertEquals(TestData.date("2023-07-01"), load("hrpi_baselocation", boid).getDate("bsed"));
    }

    @Test
    void aContinuedRelationIsSavedBesideTheEarlierRelationsOfItsEmployee() {
        long person = newId();
        String number = unique("GE");
        // TestData.version stores the row directly and returns its id; the employee exists before
        // the save.
        long employee = TestData.version(row("hrpi_employee", "person", person, "empnumber", number, "mid", newId(),
                "laborrelstatus", IN_SERVICE, "startdate", "2020-01-01", "enddate", "2999-12-31"));
        // Two earlier relations, one per year, both with service age scheme "1".
        for (String year : Arrays.asList("2020", "2021")) {
            TestData.version(row("hrpi_empentrel", "person", person, "employee", employee, "empnumber", number,
                    "businessstatus", "1", "serviceagescheme", "1", "startdate", year + "-01-01", "enddate", year + "-12-31"));
        }
        // The continuation starts after both earlier relations and uses scheme "2"; the save must
        // accept it beside them.
        DynamicObject continued = row("hrpi_empentrel", "person", person, "employee", employee, "empnumber", number,
                "laborrelstatus", IN_SERVICE, "labrelstatusprd", IN_SERVICE, "businessstatus", "1",
                "serviceagescheme", "2", "startdate", "2022-01-01", "enddate", "2999-12-31");

        // The stored employee is saved again together with the new relation.
        Map<String, Object> result = service.saveBatch(params(collection(load("hrpi_employee", employee)),
                collection(continued)));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
    }

    @Test
    void aNewLaborRelationRecordIsLinkedToTheStoredAssignmentOfItsFile() {
        long person = newId();
        long employee = newId();
        // The assignment is stored first, so the file can point at it.
        long depemp = TestData.version(row("hrpi_depemp", "person", person, "employee", employee, "adminorg", ORG,
                "businessstatus", "1", "startdate", "2024-01-01", "enddate", "2999-12-31"));
        DynamicObject record = row("hrpi_laborrelrecord", "person", person, "employee", employee, "org", ORG,
                "businessstatus", "1", "startdate", "2024-01-01", "enddate", "2999-12-31");
        DynamicObject file = row("hspm_ermanfile", "person", person, "employee", employee, "cmpemp", newId(), "org", ORG,
                "depemp", depemp, "businessstatus", "1", "startdate", "2024-01-01", "enddate", "2999-12-31");

        // The record and the file are saved together; the file's depemp ties the new record to the
        // stored assignment.
        Map<String, Object> result = service.saveBatch(params(collection(record), collection(file)));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        // The record's id is written back into the assignment's laborrelrecord field.
        assertEquals(record.getLong("id"), load("hrpi_depemp", depemp).getLong("laborrelrecord_id"));
    }

    @Test
    void aRevisedNameReachesOnlyThePersonVersionOfTheSameDates() {
        long ann = person("Ann");
        long annProp = nonTsProp(ann, "Ann");
        long ben = person("Ben");
        long benProp = nonTsProp(ben, "Ben");
        // Ann's later non-time-based version is renamed, while Ben's earlier one is renamed.
        DynamicObject annNow = version("hrpi_pernontsprop", annProp, "2023-01-01");
        annNow.set("name", "Anna");
        DynamicObject benFormer = version("hrpi_pernontsprop", benProp, "2020-01-01");
        benFormer.set("name", "Benny");

        Map<String, Object> result = service.reviseVersionBatch(params(collection(annNow, benFormer)));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        // Ann's former version has the dates of Ben's revised one, but not his name
        assertEquals("Ann", version("hrpi_person", ann, "2020-01-01").getString("name"));
        assertEquals("Benny", version("hrpi_person", ben, "2020-01-01").getString("name"));
    }

    /**
     * A person named so since 2020 in two versions, the second from 2023 on.
     */
    private static long person(String name) {
        String number = unique("GP");
        // The first version's id serves as the boid of the second.
        long person = TestData.version(row("hrpi_person", "name", name, "number", number, "bsed", "2020-01-01"));
        TestData.version(row("hrpi_person", "boid", person, "name", name, "number", number, "bsed", "2023-01-01"));
        return person;
    }

    private static long nonTsProp(long person, String name) {
        long prop = TestData.version(row("hrpi_pernontsprop", "person", person, "name", name, "bsed", "2020-01-01"));
        TestData.version(row("hrpi_pernontsprop", "boid", prop, "person", person, "name", name, "bsed", "2023-01-01"));
        return prop;
    }

    @Test
    void theAllRecordsRowsOfAnAssignmentTakeThePositionNameOfItsCurrentRecord() {
        long person = newId();
        long depemp = newId();
        long employee = newId();
        long cmpemp = newId();
        // The position id is expected in the seeded base data, under the name asserted below.
        DynamicObject posorg = row("hrpi_empposorgrel", "person", person, "employee", employee, "cmpemp", cmpemp,
                "depemp", depemp, "apositiontype", "1", "isprimary", "1", "adminorg", 3000000000003L,
                "position", 3000000000202L, "businessstatus", "1",
                "startdate", "2024-01-01", "enddate", "2999-12-31");
        // A former record in status "2" and a current one in status "1" of the same assignment.
        DynamicObject former = row("hrpi_emporgrelall", "person", person, "employee", employee, "cmpemp", cmpemp,
                "depemp", depemp, "businessstatus", "2", "startdate", "2023-01-01", "enddate", "2023-12-31");
        DynamicObject now = row("hrpi_emporgrelall", "person", person, "employee", employee, "cmpemp", cmpemp,
                "depemp", depemp, "businessstatus", "1", "startdate", "2024-01-01", "enddate", "2999-12-31");

        Map<String, Object> result = service.saveBatch(params(collection(posorg), collection(former, now)));

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        // Only the current all-records row is read back for the position name.
        assertEquals("Research engineer", current("hrpi_emporgrelall", now).getString("position"));
    }

    @Test
    void deleteBatchRemovesTheObjectsAndPublishesThemAndDiscardBatchDiscardsThem() {
        DynamicObject first = row("hrpi_perhobby", "person", newId());
        DynamicObject second = row("hrpi_perhobby", "person", newId());
        DynamicObject location = row("hrpi_baselocation", "person", newId(), "employee", newId(),
                "startdate", TestData.date("2024-01-01"), "enddate", TestData.date("2999-12-31"));
        // The save's result is not checked here; later reads show the rows.
        service.saveBatch(params(collection(first, second), collection(location)));
        List<Long> hobbies = Arrays.asList(first.getLong("id"), second.getLong("id"));

        Map<String, Object> deleted = service.deleteBatch(boParams("hrpi_perhobby", hobbies));
        Map<String, Object> discarded = service.discardBatch(boParams("hrpi_baselocation",
                Collections.singletonList(location.getLong("id"))));

        assertEquals(Boolean.TRUE, deleted.get("success"));
        // Deleting removes every row of each boid, history versions included.
        assertEquals(0, helper("hrpi_perhobby").query("id", new QFilter[]{new QFilter("boid", "in", hobbies)}).length);
        // The delete action lists both hobbies in the order given.
        assertEquals(hobbies, publishedIds("MP20230816001100", "hrpi_perhobby", hobbies.get(0)).get("hrpi_perhobby"));
        assertEquals(Boolean.TRUE, discarded.get("success"));
        for (DynamicObject row : helper("hrpi_baselocation").query("datastatus",
                new QFilter[]{new QFilter("boid", "=", location.getLong("id"))})) {
            // Discarded objects stay stored, but every version takes status "-2".
            assertEquals("-2", row.getString("datastatus"));
        }
    }

    @Test
    void refusedRequestsAnswerWithTheReason() {
        Map<String, Object> empty = new HashMap<>();
        empty.put("data", new ArrayList<>());
        // An empty data list is refused with a message.
        assertEquals("待操作的数据集不能为空。", service.saveBatch(empty).get("message"));

        // The same entity in two data sets is refused; its rows must be merged into one set first.
        Map<String, Object> twice = service.saveBatch(params(collection(row("hrpi_perhobby", "person", newId())),
                collection(row("hrpi_perhobby", "person", newId()))));
        assertEquals("实体“hrpi_perhobby;” 的数据存在多个不同的数据集，请先将数据进行合并处理。", twice.get("message"));

        // For an unknown entity, the first error info carries code "500".
        Map<String, Object> unknown = service.deleteBatch(boParams("hrpi_nosuchentity", Collections.singletonList(1L)));
        assertEquals(Boolean.FALSE, unknown.get("success"));
        assertEquals("500", errorInfos(unknown).get(0).get("code"));
    }

    private static DynamicObject empentrel(DynamicObject person, String empNumber) {
        return row("hrpi_empentrel", "person", person.getLong("id"), "employee", newId(), "empnumber", empNumber,
                "laborrelstatus", IN_SERVICE, "labrelstatusprd", IN_SERVICE, "businessstatus", "1",
                "startdate", TestData.date("2024-01-01"), "enddate", TestData.date("2999-12-31"));
    }

    private static DynamicObject row(String entityNumber, Object... nameValues) {
        return TestData.row(entityNumber, nameValues);
    }

    private static DynamicObjectCollection collection(DynamicObject... rows) {
        // The collection takes the first row's type, so at least one row is needed and all rows
        // must belong to one entity.
        DynamicObjectCollection collection = new DynamicObjectCollection(rows[0].getDynamicObjectType(), null);
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    private static Map<String, Object> params(DynamicObjectCollection... dataSets) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObjectCollection dataSet : dataSets) {
            Map<String, Object> item = new HashMap<>();
            item.put("hisDyns", dataSet);
            data.add(item);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        // Every call gets caller "hpfs" unless a test removes it.
        params.put("caller", "hpfs");
        return params;
    }

    /**
     * The delete and discard form: one item naming the entity and its boids.
     */
    private static Map<String, Object> boParams(String entityNumber, List<Long> boIds) {
        Map<String, Object> item = new HashMap<>();
        item.put("entityNumber", entityNumber);
        item.put("boIdList", boIds);
        Map<String, Object> params = new HashMap<>();
        params.put("data", Collections.singletonList(item));
        return params;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> errorInfos(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("errInfos");
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> failedRows(Map<String, Object> result) {
        Map<Object, Object> failures = new HashMap<>();
        for (Map<String, Object> errorInfo : errorInfos(result)) {
            for (Map<String, Object> errorData : (List<Map<String, Object>>) errorInfo.get("errorDatas")) {
                failures.put(errorData.get("id"), errorData.get("errMsg"));
            }
        }
        return failures;
    }

    /**
     * The ids by entity of the published HR action of the kind that names the object.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> publishedIds(String msgPubNo, String entityNumber, long id) {
        // Scans every action with this message number and decodes its Base64 params. It returns
        // the data of the first action that lists the id under the entity, and fails the test if
        // none does.
        for (DynamicObject action : helper("mq_hraction").query("params",
                new QFilter[]{new QFilter("msgpubno", "=", msgPubNo)})) {
            Map<String, Object> params = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(
                    action.getString("params"));
            Map<String, List<Long>> data = (Map<String, List<Long>>) params.get("data");
            if (data.containsKey(entityNumber) && data.get(entityNumber).contains(id)) {
                return data;
            }
        }
        throw new AssertionError("No " + msgPubNo + " action names " + entityNumber + " " + id);
    }

    private static DynamicObject current(String entityNumber, DynamicObject saved) {
        // Loads by the saved object's id and requires that row to be the current version.
        DynamicObject current = load(entityNumber, saved.getLong("id"));
        assertTrue(current.getBoolean("iscurrentversion"));
        return current;
    }

    private static List<DynamicObject> versions(long boid, String dataStatus) {
        // The non-current versions of one location object in a given status; an empty result fails
        // the test.
        DynamicObject[] rows = helper("hrpi_baselocation").loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "=", dataStatus)});
        assertFalse(rows.length == 0, "a version in status " + dataStatus);
        return Arrays.asList(rows);
    }

    private static DynamicObject version(String entityNumber, long boid, String bsed) {
        // The single non-current version of the object, in status "1" or "2", whose bsed is the
        // given day.
        return helper(entityNumber).loadDynamicObject(new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("datastatus", "in", Arrays.asList("1", "2")),
                new QFilter("bsed", "=", TestData.date(bsed))});
    }

    private static DynamicObject load(String entityNumber, long id) {
        return helper(entityNumber).loadSingle(id);
    }

    private static HRBaseServiceHelper helper(String entityNumber) {
        return new HRBaseServiceHelper(entityNumber);
    }

    private static long newId() {
        // The person id sequence serves for every kind of id here.
        return ORM.create().genLongId("hrpi_person");
    }

    private static String unique(String prefix) {
        // Numbers built on a fresh id never repeat between tests or runs.
        return prefix + newId();
    }
}
