/*
 * Checks incoming person rows for duplicates against persons in service and against users, and
 * looks persons up by credential or by name, phone and similarity. Each test creates its own
 * persons through People or Hires and builds request maps with row. It then calls the shared
 * service and reads the outcome back from the same maps or from the returned result. The check
 * methods write "result", "checkhr" and "checkbos" into the rows they are given. The lookups
 * return a map with "success" and "data", and personNumbers reduces that map to sorted numbers.
 */
package kd.hrmp.hrpi.business.personquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IPersonService;

/**
 * The person service's duplicate checks against persons in service and users, and its
 * lookups by credential and by name and phone.
 */
class PersonCheckTest {

    /**
     * One service instance from the factory's static field, shared by every test in the class.
     */
    private static final IPersonService<DynamicObject> SERVICE = HRPIServiceFactory.personService;

    @Test
    void valuesOfPersonsInServiceAndTheirUsersAreReportedAsDuplicates() {
        // Giving the in-service person a user means its values exist both on the HR side and on
        // the users side.
        People taken = People.inService("PCK");
        taken.user("2023-01-02 09:00:00");
        Map<String, Object> samePhone = row("name", "Someone else", "phone", taken.phone);
        // The phone keeps the taken phone's tail but swaps its first three characters, and the
        // email gets a prefix, so neither value is expected to match an existing person.
        Map<String, Object> fresh = row("name", "Nobody yet", "phone", "135" + taken.phone.substring(3),
                "email", "fresh-" + taken.email);

        // The check writes its outcome into the two maps passed in, so the assertions read them
        // afterwards.
        SERVICE.checkPerson(Arrays.asList(samePhone, fresh));

        // Any reported duplicate turns the row's result to false, and the same phone is listed
        // once per side as "phone/" plus the taken person's number.
        assertEquals(Boolean.FALSE, samePhone.get("result"));
        assertEquals(Collections.singletonList("phone/" + taken.number), repeats(samePhone, "checkhr"));
        assertEquals(Collections.singletonList("phone/" + taken.number), repeats(samePhone, "checkbos"));
        assertEquals(Boolean.TRUE, fresh.get("result"));
        assertTrue(repeats(fresh, "checkhr").isEmpty());
    }

    @Test
    void eachOperationChecksItsOwnSideAndLeaversAreNoHrDuplicates() {
        // The leaver is not in service, so a row carrying its number is expected to pass the HR
        // check.
        People taken = People.inService("PCK");
        taken.user("2023-01-02 09:00:00");
        People leaver = People.left("PCK");
        Map<String, Object> usersOnly = row("name", "Someone else", "number", taken.number);
        Map<String, Object> hrOnly = row("name", "Someone else", "number", taken.number);
        Map<String, Object> leaversNumber = row("name", "Someone else", "number", leaver.number);

        // Operation "1" fills only the users side, so the same number shows up under "checkbos"
        // and not under "checkhr".
        SERVICE.checkPersonByOpt(Collections.singletonList(usersOnly), "1");
        // Operation "2" fills only the HR side, and the leaver's number yields no duplicate there.
        SERVICE.checkPersonByOpt(Arrays.asList(hrOnly, leaversNumber), "2");

        assertEquals(Collections.singletonList("number/" + taken.number), repeats(usersOnly, "checkbos"));
        assertTrue(repeats(usersOnly, "checkhr").isEmpty());
        assertEquals(Collections.singletonList("number/" + taken.number), repeats(hrOnly, "checkhr"));
        assertTrue(repeats(hrOnly, "checkbos").isEmpty());
        assertEquals(Boolean.TRUE, leaversNumber.get("result"));
        // An unknown operation "3" on an empty row raises KDBizException, and so does checkPerson
        // on an empty list.
        assertThrows(KDBizException.class, () -> SERVICE.checkPersonByOpt(Collections.singletonList(row()), "3"));
        assertThrows(KDBizException.class, () -> SERVICE.checkPerson(Collections.emptyList()));
    }

    @Test
    void usersThatTheModuleMadeAreFoundByThePhoneWithItsCountryCode() {
        Hire taken = Hires.hired("Phone Taken", "2023-01-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        // The hire is turned into a user by the person-to-user sync, which must report success
        // before the phone check means anything.
        assertEquals(Boolean.TRUE, HRPIServiceFactory.syncService.syncHRPersonToSysUser(Collections.singletonList(
                row("employeeId", taken.employee))).get("success"));
        Map<String, Object> samePhone = row("name", "Someone else", "phone", taken.phone);

        // Operation "0" is expected to report the synced user's phone on the users side, keyed by
        // the hire's number.
        SERVICE.checkPersonByOpt(Collections.singletonList(samePhone), "0");

        assertEquals(Collections.singletonList("phone/" + taken.number), repeats(samePhone, "checkbos"));
    }

    @Test
    void personsAreFoundByTheirCredentials() {
        People first = People.inService("PCK");
        People second = People.inService("PCK");
        Map<String, Object> query = row("credentialsType", People.IDENTITY_CARD,
                "numbers", Arrays.asList(first.cardNo, second.cardNo, "PCK-NONE"));

        Map<String, Object> found = SERVICE.getPersonInfoByCert(query);
        // The type is switched to its string form only after the first lookup has returned. The
        // second lookup with the string type is expected to fail, while the numeric type
        // succeeded.
        query.put("credentialsType", String.valueOf(People.IDENTITY_CARD));

        assertEquals(Boolean.TRUE, found.get("success"));
        // Both sides are sorted, so the comparison does not depend on the order the service
        // returns persons in. "PCK-NONE" matches nobody and simply adds no entry.
        assertEquals(Arrays.asList(first.number, second.number).stream().sorted().collect(Collectors.toList()),
                personNumbers(found));
        assertEquals(Boolean.FALSE, SERVICE.getPersonInfoByCert(query).get("success"));
    }

    @Test
    void personsAreFoundByNameAndPhoneAndKeptAboveTheSimilarity() {
        People people = People.inService("PCK");
        People other = People.inService("PCK");
        // Gives the person a pre-work-experience version whose unit name equals the first entry of
        // units. "Elsewhere" is a unit the person lacks.
        People.version("hrpi_preworkexp", "person", people.person, "unitname", "Acme " + people.number);
        List<Map<String, Object>> units = Arrays.asList(row("unitname", "Acme " + people.number),
                row("unitname", "Elsewhere"));

        // With fuzzyFlag false, name and phone must both match. The other person's phone under the
        // same name finds nobody.
        Map<String, Object> exact = SERVICE.getPersonInfoFuzzy(row("name", people.name, "phone", people.phone,
                "fuzzyFlag", Boolean.FALSE));
        Map<String, Object> mismatch = SERVICE.getPersonInfoFuzzy(row("name", people.name, "phone", other.phone,
                "fuzzyFlag", Boolean.FALSE));
        // The two thresholds bracket the match, with one of the two listed units matching the
        // person's work experience. At 0.5 the person is kept, and at 0.6 they are dropped.
        Map<String, Object> halfSimilar = SERVICE.getPersonInfoFuzzy(row("name", people.name, "fuzzyFlag", Boolean.TRUE,
                "similarity", 0.5, "matchArgs", row("hrpi_preworkexp", units)));
        Map<String, Object> tooLittle = SERVICE.getPersonInfoFuzzy(row("name", people.name, "fuzzyFlag", Boolean.TRUE,
                "similarity", 0.6, "matchArgs", row("hrpi_preworkexp", units)));

        assertEquals(Collections.singletonList(people.number), personNumbers(exact));
        assertTrue(personNumbers(mismatch).isEmpty());
        assertEquals(Collections.singletonList(people.number), personNumbers(halfSimilar));
        assertTrue(personNumbers(tooLittle).isEmpty());
        // A request without fuzzyFlag is expected to fail rather than return an empty list.
        assertEquals(Boolean.FALSE, SERVICE.getPersonInfoFuzzy(row("name", people.name)).get("success"));
    }

    /**
     * Arguments are read in key/value pairs and each key is cast to String. An odd count fails on
     * the missing value, and a later duplicate key overwrites the earlier one. With no arguments
     * the map is empty.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * The "key/number" of each duplicate the check reported on one side of the row.
     */
    @SuppressWarnings("unchecked")
    private static List<String> repeats(Map<String, Object> checked, String side) {
        // The side must be present in the map, or the stream call fails on null. A row with one
        // phone duplicate yields ["phone/" + number].
        return ((List<Map<String, String>>) checked.get(side)).stream()
                .map(repeat -> repeat.get("repeatkey") + "/" + repeat.get("repeatnumber")).collect(Collectors.toList());
    }

    /**
     * The numbers of the persons a lookup found, sorted.
     */
    @SuppressWarnings("unchecked")
    private static List<String> personNumbers(Map<String, Object> result) {
        // Asserting success first makes a failed lookup report the service's "msg" instead of
        // failing later on a missing "data" list.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("msg")));
        return ((List<Map<String, Object>>) result.get("data")).stream()
                .map(found -> (String) ((Map<String, Object>) found.get("hrpi_person")).get("number"))
                .sorted().collect(Collectors.toList());
    }
}
