/*
 * Tests queryEmployeeInfo, which takes an identity type, identity values, a set of search-type
 * codes and a date, and returns a map keyed by each identity value it found. Each answer holds
 * employee_id, person_id and empnumber. It also holds one entry per requested search type, keyed
 * by an entity number, whose value is a list of row maps or null. Fixtures come from People, which
 * writes a full person, employee and assignment set with run-unique numbers, so tests that share
 * the EIQ prefix do not collide.
 */
package kd.hrmp.hrpi.business.personquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IEmployeeInfoQueryService;
import kd.hrmp.hrpi.business.application.ServiceFactory;

/**
 * The employee-info query, reached by its registered name, answers each identity type with
 * the employee and the person information of the requested search types.
 */
class EmployeeInfoQueryTest {

    /**
     * Obtained from ServiceFactory by interface rather than constructed directly.
     */
    private static final IEmployeeInfoQueryService SERVICE = ServiceFactory.getService(IEmployeeInfoQueryService.class);

    @Test
    void employeesAreAnsweredWithTheirInformationOfEachSearchType() {
        People alice = People.inService("EIQ");
        People bob = People.inService("EIQ");
        // EMPID values are employee ids as strings, and the result is keyed by exactly these
        // strings.
        String aliceId = String.valueOf(alice.employee);
        String bobId = String.valueOf(bob.employee);

        // Codes 001, 003 and 022 are answered with hrpi_pernontsprop, hrpi_percontact and
        // hrpi_peraddress entries.
        Map<String, Map<String, Object>> result = SERVICE.queryEmployeeInfo("EMPID", Arrays.asList(aliceId, bobId),
                searchTypes("001", "003", "022"), new Date());

        assertEquals(new HashSet<>(Arrays.asList(aliceId, bobId)), result.keySet());
        for (People people : Arrays.asList(alice, bob)) {
            Map<String, Object> info = result.get(String.valueOf(people.employee));
            assertEquals(people.employee, info.get("employee_id"));
            assertEquals(people.person, info.get("person_id"));
            assertEquals(people.number, info.get("empnumber"));
            assertEquals(people.name, rows(info, "hrpi_pernontsprop").get(0).get("name"));
            assertEquals(people.phone, rows(info, "hrpi_percontact").get(0).get("phone"));
            // People writes no address, so the key is present with a null value rather than an
            // empty list.
            assertTrue(info.containsKey("hrpi_peraddress"));
            assertNull(info.get("hrpi_peraddress"));
        }
    }

    @Test
    void theSameEmployeeIsFoundByPersonEmployeeNumberAndUser() {
        People people = People.inService("EIQ");
        // Adds a bos_user and an enabled hrpi_personuserrel, so the USER identity type can resolve
        // the person.
        long user = people.user("2023-01-02 09:00:00");

        // The person id, the employee number and the user id each lead to the same employee; code
        // 007 is answered with the identity card rows.
        for (String[] identity : new String[][]{{"PERID", String.valueOf(people.person)}, {"EMPNO", people.number},
                {"USER", String.valueOf(user)}}) {
            Map<String, Object> info = SERVICE.queryEmployeeInfo(identity[0], Collections.singletonList(identity[1]),
                    searchTypes("007"), new Date()).get(identity[1]);
            assertEquals(people.employee, info.get("employee_id"), identity[0]);
            assertEquals(people.person, info.get("person_id"), identity[0]);
            assertEquals(people.cardNo, rows(info, "hrpi_percre").get(0).get("number"), identity[0]);
            // the person-user relation holds no employee number
            assertEquals("USER".equals(identity[0]) ? null : people.number, info.get("empnumber"), identity[0]);
        }
    }

    @Test
    void unknownInputsAreLeftOutAndAnUnknownIdentityTypeFindsNothing() {
        People people = People.inService("EIQ");

        Map<String, Map<String, Object>> result = SERVICE.queryEmployeeInfo("EMPNO",
                Arrays.asList(people.number, "EIQ-NONE"), searchTypes("003"), new Date());

        // Only the known number becomes a key; EIQ-NONE is dropped rather than mapped to null.
        assertEquals(Collections.singleton(people.number), result.keySet());
        // MOBILE is not a handled identity type, so even a real phone finds nothing and the map is
        // empty.
        assertTrue(SERVICE.queryEmployeeInfo("MOBILE", Collections.singletonList(people.phone), searchTypes("003"),
                new Date()).isEmpty());
    }

    @Test
    void twoEmployeesOfOnePersonAreEachAnsweredWithTheirOwnRow() {
        // A leaver, then a second employee of the same person, starting 2024-01-01, whose number
        // is R followed by the first number.
        People people = People.left("EIQ");
        String number = "R" + people.number;
        long again = People.version("hrpi_employee", "person", people.person, "empnumber", number,
                "laborrelstatus", People.IN_SERVICE, "laborreltype", 1010L, "startdate", TestData.date("2024-01-01"),
                "enddate", TestData.date("2999-12-31"), "businessstatus", "1", "islatestrecord", Boolean.TRUE);
        String firstId = String.valueOf(people.employee);
        String againId = String.valueOf(again);

        Map<String, Map<String, Object>> result = SERVICE.queryEmployeeInfo("EMPID", Arrays.asList(firstId, againId),
                searchTypes("001"), new Date());

        // Each employee id keeps its own number, although both employees share one person.
        assertEquals(people.employee, result.get(firstId).get("employee_id"));
        assertEquals(people.number, result.get(firstId).get("empnumber"));
        assertEquals(again, result.get(againId).get("employee_id"));
        assertEquals(number, result.get(againId).get("empnumber"));
    }

    @Test
    void anUnknownSearchTypeIsLeftOut() {
        People people = People.inService("EIQ");

        // 005 is not a known code; it is ignored and 003 is still answered.
        Map<String, Object> info = SERVICE.queryEmployeeInfo("EMPNO", Collections.singletonList(people.number),
                searchTypes("003", "005"), new Date()).get(people.number);

        assertEquals(people.phone, rows(info, "hrpi_percontact").get(0).get("phone"));
    }

    private static Set<String> searchTypes(String... codes) {
        return new HashSet<>(Arrays.asList(codes));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> info, String entityNumber) {
        // Unchecked cast: each search-type entry holds a list of row maps, or null when the person
        // has no such rows.
        return (List<Map<String, Object>>) info.get(entityNumber);
    }
}
