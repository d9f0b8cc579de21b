/*
 * Exercises the person service's reads and updates against persons that People creates with fresh
 * numbers per test. Each test builds one or more persons and changes their assignments, contact
 * versions, users or employees, then checks the service's view of them. Request and response maps
 * are plain string-keyed maps, and the helpers at the end cast the loosely typed results into
 * lists, sets and maps. One test swaps the request context to another user and restores it in a
 * finally block. Another writes a file to the file store to follow a head-photo change.
 */
package kd.hrmp.hrpi.business.personquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IPersonService;

/**
 * The person service of the domain service factory reads persons with
 * their information and assignments, pages them, reads their attachment entities, checks org and
 * position membership, maps users and persons, and updates the head photo.
 */
class PersonServiceTest {

    /**
     * One service instance from the factory's static field, shared by every test in the class.
     */
    private static final IPersonService<DynamicObject> SERVICE = HRPIServiceFactory.personService;

    @Test
    void aPersonIsReadWithItsInformationAndAssignments() {
        People people = People.inService("PSV");
        // Adds a non-primary assignment in ORG_HR from June 2023, so the primary org stays ORG_RD
        // while the person belongs to two orgs.
        people.assignment(People.ORG_HR, People.POSITION_HR, false, TestData.date("2023-06-01"));

        Map<String, Object> info = SERVICE.getPersonInfo(people.person);
        // Only the added non-primary assignment is expected back for the first argument, not the
        // primary one.
        List<Map<String, Object>> partTime = SERVICE.listEmpposorgrels("1020_S", Collections.singletonList(people.person));

        assertEquals(people.number, info.get("number"));
        assertEquals(people.name, info.get("name"));
        assertEquals(People.FEMALE, info.get("gender_id"));
        assertEquals(People.ORG_RD, info.get("adminorg_id"));
        // The base info leaves out the org, unlike getPersonInfo above, which carries adminorg_id.
        assertFalse(SERVICE.getPersonBaseInfo(people.person).containsKey("adminorg_id"));
        assertEquals(People.ORG_RD, SERVICE.getPersonMainOrgId(people.person));
        // Sets make the comparison ignore order and repeats, since the primary and part-time orgs
        // may come back in any order.
        assertEquals(new HashSet<>(Arrays.asList(People.ORG_RD, People.ORG_HR)),
                new HashSet<>(SERVICE.listPersonOrgIds(people.person)));
        assertEquals(1, partTime.size());
        assertEquals(People.POSITION_HR, partTime.get(0).get("position_id"));
        assertEquals(Boolean.FALSE, partTime.get(0).get("isprimary"));
        assertEquals("On the job", partTime.get(0).get("labrelstatuscls"));
    }

    @Test
    void personsArePagedAndTheirInformationReadForAPeriod() {
        People alice = People.inService("PSV");
        People bob = People.inService("PSV");
        // Alice's HR assignment starts in 2024, after the period requested below. Her only
        // relation inside the period is therefore the RD one.
        alice.assignment(People.ORG_HR, People.POSITION_HR, true, TestData.date("2024-01-01"));

        // A page size of 100,000 is meant to hold every person, so this first page is also the
        // last.
        Map<String, Object> wholePage = SERVICE.queryPersonInfoByPage(1, 100_000);
        Map<String, Object> request = new HashMap<>();
        request.put("person_id", Arrays.asList(alice.person, bob.person));
        request.put("startdate", TestData.date("2023-02-01"));
        request.put("enddate", TestData.date("2023-12-31"));
        // Asks only for the position id of each relation. datefilter with the "startdate" and
        // "enddate" names tells the service which fields of the entity carry the dates.
        request.put("entitynameAndFields", Collections.singletonList(entityFields("hrpi_empposorgrel", "position.id")));
        HrApiResponse<Map<Long, Object>> periodInfo = SERVICE.personInfoByPersonId(request);

        assertTrue(ids(wholePage.get("data"), "id").containsAll(Arrays.asList(alice.person, bob.person)));
        assertEquals(Boolean.TRUE, wholePage.get("lastPage"));
        // With at least two persons present, a page of one cannot be the last. Pages start at 1,
        // so page 0 fails.
        assertEquals(Boolean.FALSE, SERVICE.queryPersonInfoByPage(1, 1).get("lastPage"));
        assertEquals(Boolean.FALSE, SERVICE.queryPersonInfoByPage(0, 1).get("success"));
        assertEquals("200", periodInfo.getCode());
        List<Map<String, Object>> alicesRelations = relations(periodInfo, alice.person);
        assertEquals(1, alicesRelations.size());
        assertEquals(People.POSITION_RD, alicesRelations.get(0).get("position.id"));
        request.remove("enddate");
        // Without an end date the same request answers with code "500".
        assertEquals("500", SERVICE.personInfoByPersonId(request).getCode());
    }

    @Test
    void personsOfOrgsAreListedInPagesAboveTheLastPersonId() {
        // A fresh org under the company, holding exactly the two persons created next.
        long org = People.version("haos_adminorghr", "number", "PSV-ORG", "name", "Query org",
                "parentorg", People.COMPANY);
        People first = People.inService("PSV", org, People.POSITION_RD);
        People second = People.inService("PSV", org, People.POSITION_RD);

        // maxPersonId works as an exclusive lower bound and top as the page size. Starting from 0
        // with top 1 yields only the first person. Starting from first's id yields only the
        // second, so the expected pages need first's id to be below second's.
        HrApiResponse<Set<Long>> firstPage = SERVICE.getPersonIdByOrgIds(orgQuery(org, 0L, 1));
        HrApiResponse<Set<Long>> nextPage = SERVICE.getPersonIdByOrgIds(orgQuery(org, first.person, 10));
        Map<String, Object> withoutMaximum = orgQuery(org, 0L, 1);
        withoutMaximum.remove("maxPersonId");

        assertEquals(Collections.singleton(first.person), firstPage.getData());
        assertEquals(Collections.singleton(second.person), nextPage.getData());
        // A query without maxPersonId is expected to fail with code "500".
        assertEquals("500", SERVICE.getPersonIdByOrgIds(withoutMaximum).getCode());
    }

    @Test
    void attachmentEntitiesAreReadCurrentOrWithTheirHistory() {
        People changed = People.inService("PSV");
        People other = People.inService("PSV");
        // A phone that keeps the tail of the old one but has a different prefix, used as the new
        // version's value.
        String newPhone = "136" + changed.phone.substring(3);
        // Writes a new version of the same contact row from 2024, so the person's current contact
        // carries newPhone while the old version stays in the history.
        People.version("hrpi_percontact", "boid", changed.contact, "person", changed.person, "phone", newPhone,
                "bsed", TestData.date("2024-01-01"));
        List<Long> both = Arrays.asList(changed.person, other.person);

        List<DynamicObject> current = SERVICE.listPersonAttachs(changed.person, "hrpi_percontact");
        List<DynamicObject> filtered = SERVICE.listBatchPersonAttachs(both, new QFilter("phone", "=", other.phone),
                "hrpi_percontact");
        // A null filter with a property list is expected to return one current contact per person,
        // two in all.
        List<DynamicObject> selected = SERVICE.listBatchPropPersonAttachs(both, "person,phone", null, "hrpi_percontact");
        // The history read returns both versions of the one contact. The old phone is expected
        // with datastatus "2" and the new one with "1".
        List<DynamicObject> history = SERVICE.listBatchPropHisPersonAttachs(Collections.singletonList(changed.person),
                "phone,datastatus", null, "hrpi_percontact");

        assertEquals(1, current.size());
        assertEquals(newPhone, current.get(0).getString("phone"));
        assertEquals(other.person, filtered.get(0).getLong("person_id"));
        assertEquals(1, filtered.size());
        assertEquals(2, selected.size());
        assertEquals(new HashSet<>(Arrays.asList(changed.phone + "/2", newPhone + "/1")), history.stream()
                .map(row -> row.getString("phone") + "/" + row.getString("datastatus")).collect(Collectors.toSet()));
        // hrpi_depemp is not accepted as an attachment entity here and raises KDBizException.
        assertThrows(KDBizException.class, () -> SERVICE.listPersonAttachs(changed.person, "hrpi_depemp"));
    }

    @Test
    void membershipIsJudgedByThePrimaryAssignment() {
        People people = People.inService("PSV");
        people.assignment(People.ORG_HR, People.POSITION_HR, false, TestData.date("2023-06-01"));

        // The flag lets a higher org count. ORG_HR comes only from the non-primary assignment and
        // never counts. COMPANY counts only when the flag is set.
        assertTrue(SERVICE.isBelongOrg(people.person, People.ORG_RD, false));
        assertFalse(SERVICE.isBelongOrg(people.person, People.ORG_HR, true));
        assertFalse(SERVICE.isBelongOrg(people.person, People.COMPANY, false));
        assertTrue(SERVICE.isBelongOrg(people.person, People.COMPANY, true));
        // Position membership follows the primary assignment alone, so the part-time HR position
        // does not count.
        assertTrue(SERVICE.isBelongPosition(people.person, People.POSITION_RD));
        assertFalse(SERVICE.isBelongPosition(people.person, People.POSITION_HR));
    }

    @Test
    void usersAreMappedToTheirNewestPersonRelation() {
        People former = People.inService("PSV");
        People successor = People.inService("PSV");
        People other = People.inService("PSV");
        long sharedUser = former.user("2023-01-02 09:00:00");
        // Links the same user to a second person with a later create time than the former's
        // relation. The user is then expected to resolve to the successor.
        People.plain("hrpi_personuserrel", "person", successor.person, "employee", successor.employee,
                "user", sharedUser, "enable", "1", "createtime", TestData.date("2023-06-01"));
        long otherUser = other.user("2023-01-02 09:00:00");

        Map<String, Object> single = SERVICE.getPersonModelIdByUserId(sharedUser);
        Map<Long, Map<String, Object>> several = data(SERVICE.queryPersonInfoByUserIds(Arrays.asList(sharedUser, otherUser)));
        // The current user is swapped in for getPersonModelId and restored in finally. A failing
        // call therefore cannot leave later code running as otherUser.
        RequestContext caller = RequestContext.get();
        Map<String, Object> own;
        try {
            RequestContext.set(RequestContext.create(otherUser));
            own = SERVICE.getPersonModelId();
        } finally {
            RequestContext.set(caller);
        }

        assertEquals(successor.person, ((Map<?, ?>) single.get("data")).get("person"));
        assertEquals(successor.person, several.get(sharedUser).get("person"));
        assertEquals(other.person, several.get(otherUser).get("person"));
        assertEquals(other.person, ((Map<?, ?>) own.get("data")).get("person"));
        // A fresh user id with no person relation yields success false.
        assertEquals(Boolean.FALSE, SERVICE.getPersonModelIdByUserId(People.newId("bos_user")).get("success"));
    }

    @Test
    void personsAreMappedToUsersThroughTheirLatestEmployeeOnly() {
        People latest = People.inService("PSV");
        People superseded = People.inService("PSV");
        long latestUser = latest.user("2023-01-02 09:00:00");
        long supersededUser = superseded.user("2023-01-02 09:00:00");
        HRBaseServiceHelper employees = new HRBaseServiceHelper("hrpi_employee");
        // Marks the superseded person's employee as no longer the latest record, so person-keyed
        // lookups are expected to skip it.
        DynamicObject employee = employees.loadDynamicObject(new QFilter[]{new QFilter("id", "=", superseded.employee)});
        employee.set("islatestrecord", Boolean.FALSE);
        employees.updateDataOne(employee);

        Map<String, List<Long>> byPerson = Collections.singletonMap("person", Arrays.asList(latest.person, superseded.person));
        // Looking up by person returns only the person whose employee is still latest. Looking up
        // by the superseded employee's id still finds its user.
        Map<Long, Map<String, Object>> persons = data(SERVICE.getUserIdByPersonInfo(byPerson));
        Map<Long, Map<String, Object>> employeesUsers = data(SERVICE.getUserIdByPersonInfo(
                Collections.singletonMap("employee", Collections.singletonList(superseded.employee))));
        // A HashMap copy is needed because singletonMap cannot take a second key. Two kinds of key
        // in one request are refused with a message.
        Map<String, List<Long>> twoKinds = new HashMap<>(byPerson);
        twoKinds.put("employee", Collections.singletonList(latest.employee));

        assertEquals(Collections.singleton(latest.person), persons.keySet());
        assertEquals(latestUser, persons.get(latest.person).get("user"));
        assertEquals(supersededUser, employeesUsers.get(superseded.employee).get("user"));
        assertEquals("only support single type query.", SERVICE.getUserIdByPersonInfo(twoKinds).get("message"));
    }

    @Test
    void theHeadPhotoGoesToPersonInformationAndUserAndTheOldFileIsDeleted() {
        People people = People.inService("PSV");
        long user = people.user("2023-01-02 09:00:00");
        // Writes a real old photo and makes it the head photo first, so the second update has a
        // stored file to delete.
        String oldPhoto = FileStore.write("/hrpi/photo/" + people.number + "-old.png", "old".getBytes(StandardCharsets.UTF_8));
        String newPhoto = "/hrpi/photo/" + people.number + "-new.png";
        SERVICE.updatePersonHeadSculpture(people.number, oldPhoto);

        // The new photo must land in the person, in its non-time-sequence properties and in its
        // user's picture field. The old file must then be gone from the file store.
        Map<String, Object> result = SERVICE.updatePersonHeadSculpture(people.number, newPhoto);

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(newPhoto, field("hrpi_person", new QFilter("id", "=", people.person), "headsculpture"));
        assertEquals(newPhoto, field("hrpi_pernontsprop", new QFilter("person", "=", people.person), "headsculpture"));
        assertEquals(newPhoto, field("bos_user", new QFilter("id", "=", user), "picturefield"));
        assertFalse(FileStore.exists(oldPhoto));
        assertEquals("person number is not exist", SERVICE.updatePersonHeadSculpture("PSV-NONE", newPhoto).get("message"));
    }

    /**
     * Describes one entity to read: its name, a comma-separated field list, and the names of the
     * fields that hold the start and end dates used for the period filter.
     */
    private static Map<String, Object> entityFields(String entityName, String fields) {
        Map<String, Object> entity = new HashMap<>();
        entity.put("entityname", entityName);
        entity.put("fields", fields);
        entity.put("datefilter", Boolean.TRUE);
        entity.put("startdate", "startdate");
        entity.put("enddate", "enddate");
        return entity;
    }

    /**
     * Builds the org query: the org ids, the id to start after, and how many persons to return.
     */
    private static Map<String, Object> orgQuery(long org, long maxPersonId, int top) {
        Map<String, Object> query = new HashMap<>();
        query.put("orgId", Collections.singletonList(org));
        query.put("maxPersonId", maxPersonId);
        query.put("top", top);
        return query;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> relations(HrApiResponse<Map<Long, Object>> response, long person) {
        return ((Map<String, List<Map<String, Object>>>) response.getData().get(person)).get("hrpi_empposorgrel");
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> ids(Object rows, String key) {
        return ((List<Map<String, Object>>) rows).stream().map(row -> row.get(key)).collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Object>> data(Map<String, Object> result) {
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        return (Map<Long, Map<String, Object>>) result.get("data");
    }

    /**
     * Reads one field of the first row matching the filter. No match fails on null.
     */
    private static String field(String entityNumber, QFilter filter, String field) {
        return new HRBaseServiceHelper(entityNumber).queryOne(field, new QFilter[]{filter}).getString(field);
    }
}
