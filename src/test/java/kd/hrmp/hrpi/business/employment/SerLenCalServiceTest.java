/*
 * Seeds persons, employees, employment relations and service-length rows through SeedRows, then
 * asks the employee service for service lengths over a date range by both the new and the old
 * range method. The @BeforeAll method builds two rehires that differ only in the scheme of the
 * rehired employment, plus one new joiner, and stores their employee ids in static fields that the
 * tests read. One test seeds its own rehire with a company-service count. Each answer holds its
 * lengths under "data", keyed by employee id, then length kind, then range label; lengths unwraps
 * it and ranges builds the expected maps.
 */
package kd.hrmp.hrpi.business.employment;

import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.SeedRows;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Both service-length calculators as the employee service joins them, on what sets them
 * apart from one continuous employment: a person rehired on 2018-01-01 after an employment from
 * 2012 to 2015, once under the scheme that carries the earlier service on ("2") and once under the
 * one that starts again ("1"), and a person who joined work on 2025-06-15.
 */
class SerLenCalServiceTest {

    /**
     * Employee id of the rehire under scheme "2", set once in saveRehires.
     */
    private static long carriedOn;

    /**
     * Employee id of the rehire under scheme "1", set once in saveRehires.
     */
    private static long startedAgain;

    /**
     * Employee id of the person whose work and company dates are both 2025-06-15.
     */
    private static long joiner;

    @BeforeAll
    static void saveRehires() {
        TestData.seedBaseData();
        carriedOn = rehire("2");
        startedAgain = rehire("1");
        long person = person();
        // The employee and the service-length row share 2025-06-15, so social service starts on
        // the day the employment does.
        joiner = employee(person, "2025-06-15", "2999-12-31");
        serviceLength(person, joiner, "2025-06-15", "2025-06-15");
    }

    @Test
    void aRehireUnderTheCarryingSchemeCountsTheEarlierEmployment() {
        Map<String, Object> range = map("employeeids", new ArrayList<>(Arrays.asList(carriedOn, startedAgain)),
                "startdate", TestData.date("2025-12-01"), "enddate", TestData.date("2026-01-31"), "precision", 0.5);

        Map<Long, Map<String, Map<String, Double>>> byNew = lengths(
                HRPIServiceFactory.employeeService.listPersonServiceLenByDateRangeNew(range));
        // Scheme "2" adds the four years of 2012–2015 to the rehire's own 7.5 (2018-01-01 to
        // December 2025, in half years) and 8.0 (from 2026-01-01). That gives 11.5 and 12.0,
        // against 7.5 and 8.0 under scheme "1".
        assertEquals(ranges("2025-12-01~2025-12-31", 11.5, "2026-01-01~2026-01-31", 12.0),
                byNew.get(carriedOn).get("companyWork"));
        assertEquals(ranges("2025-12-01~2025-12-31", 7.5, "2026-01-01~2026-01-31", 8.0),
                byNew.get(startedAgain).get("companyWork"));

        Map<Long, Map<String, Map<String, Double>>> byOld = lengths(
                HRPIServiceFactory.employeeService.listPersonServiceLenByDateRange(range));
        // The old method is checked only on its values in order, not on its range labels.
        assertEquals(Arrays.asList(11.5, 12.0), new ArrayList<>(byOld.get(carriedOn).get("companyWork").values()));
        assertEquals(Arrays.asList(7.5, 8.0), new ArrayList<>(byOld.get(startedAgain).get("companyWork").values()));
    }

    @Test
    void theCompanyServiceCountAddsTheCountOfTheEarlierEmployment() {
        long person = person();
        long earlier = employee(person, "2012-01-01", "2015-12-31");
        long rehired = employee(person, "2018-01-01", "2999-12-31");
        // The earlier employment's own service-length row carries a company service count of 4.0
        // years.
        SeedRows.save("hrpi_perserlen", "person", person, "employee", earlier, "joinworktime", "2010-01-01",
                "adjustworkage", BigDecimal.ZERO, "joincomdate", "2012-01-01", "adjustcomtime", BigDecimal.ZERO,
                "comsercount", new BigDecimal("4.0"), "businessstatus", "1");
        serviceLength(person, rehired, "2010-01-01", "2018-01-01");
        Map<String, Object> range = map("employeeids", new ArrayList<>(Arrays.asList(rehired)),
                "startdate", TestData.date("2025-12-01"), "enddate", TestData.date("2026-01-31"), "precision", 0.5);

        // 4.0 from the earlier row plus 7.5 gives 11.5, then 12.0. In this answer the step falls
        // on 2025-12-30, not on the first of the month.
        assertEquals(ranges("2025-12-01~2025-12-29", 11.5, "2025-12-30~2026-01-31", 12.0), lengths(
                HRPIServiceFactory.employeeService.listPersonServiceLenByDateRange(range)).get(rehired).get("comSerCount"));
    }

    @Test
    void socialServiceIsNoneBeforeJoiningWork() {
        Map<String, Object> range = map("employeeids", new ArrayList<>(Arrays.asList(joiner)),
                "startdate", TestData.date("2025-06-01"), "enddate", TestData.date("2026-01-31"), "precision", 0.5);

        // Social service is 0.0 until half a year after 2025-06-15 and 0.5 from 2025-12-15. Both
        // methods must answer this same map.
        Map<String, Double> halfYearAfterJoining = ranges("2025-06-01~2025-12-14", 0.0, "2025-12-15~2026-01-31", 0.5);
        assertEquals(halfYearAfterJoining, lengths(HRPIServiceFactory.employeeService
                .listPersonServiceLenByDateRangeNew(range)).get(joiner).get("socialWork"));
        assertEquals(halfYearAfterJoining, lengths(HRPIServiceFactory.employeeService
                .listPersonServiceLenByDateRange(range)).get(joiner).get("socialWork"));
    }

    /**
     * A person rehired on 2018-01-01 under the scheme, after an employment from 2012-01-01 to
     * 2015-12-31; who joined work on 2010-01-01.
     *
     * @return the employee of the rehire
     */
    private static long rehire(String scheme) {
        long person = person();
        long earlier = employee(person, "2012-01-01", "2015-12-31");
        long rehired = employee(person, "2018-01-01", "2999-12-31");
        // The earlier employment always uses scheme "1"; only the rehired one takes the scheme
        // under test.
        employment(person, earlier, "2012-01-01", "2015-12-31", "1");
        employment(person, rehired, "2018-01-01", "2999-12-31", scheme);
        // Only the rehired employee gets a service-length row: work joined in 2010, the company in
        // 2018.
        serviceLength(person, rehired, "2010-01-01", "2018-01-01");
        return rehired;
    }

    private static long person() {
        // The person row needs a personindexid, which is drawn from the id generator of
        // hrpi_person.
        long personIndex = ORM.create().genLongId("hrpi_person");
        return SeedRows.save("hrpi_person", "number", SeedRows.unique("SL"), "personindexid", personIndex);
    }

    private static long employee(long person, String start, String end) {
        return SeedRows.save("hrpi_employee", "person", person, "startdate", start, "enddate", end,
                "businessstatus", "1");
    }

    private static void employment(long person, long employee, String start, String end, String scheme) {
        SeedRows.save("hrpi_empentrel", "person", person, "employee", employee, "startdate", start, "enddate", end,
                "businessstatus", "1", "adjustlength", BigDecimal.ZERO, "serviceagescheme", scheme);
    }

    private static void serviceLength(long person, long employee, String joinedWork, String joinedCompany) {
        SeedRows.save("hrpi_perserlen", "person", person, "employee", employee, "joinworktime", joinedWork,
                "adjustworkage", BigDecimal.ZERO, "joincomdate", joinedCompany, "adjustcomtime", BigDecimal.ZERO,
                "businessstatus", "1");
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Map<String, Double>>> lengths(Map<String, Object> result) {
        // The cast is unchecked, so a wrong element type only fails when an entry is read.
        return (Map<Long, Map<String, Map<String, Double>>>) result.get("data");
    }

    /**
     * Takes label and value pairs, so values must be Double literals (an int throws
     * ClassCastException) and an odd count overruns the array. Map equality ignores order; the
     * LinkedHashMap only keeps failure messages in the written order.
     */
    private static Map<String, Double> ranges(Object... rangeValues) {
        Map<String, Double> ranges = new LinkedHashMap<>();
        for (int i = 0; i < rangeValues.length; i += 2) {
            ranges.put((String) rangeValues[i], (Double) rangeValues[i + 1]);
        }
        return ranges;
    }
}
