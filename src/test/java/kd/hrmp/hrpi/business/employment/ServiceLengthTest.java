/*
 * Covers the employee service's service age at a date, its range lengths by the old and the new
 * algorithm, the development setting that holds the new algorithm's effective date, and the error
 * answers of refused requests. One EmploymentWorld, built in @BeforeAll, supplies the persons and
 * employees that every test reads. The range tests share the range helper, which always asks about
 * employees 1 and 2 from 2025-12-01 to 2026-01-31. The answers are unwrapped from "data" by
 * lengths and compared with maps built by ranges; service ages are BigDecimals that assertYears
 * compares by value.
 */
package kd.hrmp.hrpi.business.employment;

import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IEmployeeService;

/**
 * Service lengths of employees, at a date and over a date range by the old and the new
 * algorithm, and the effective date of the new algorithm kept in the development settings.
 * Employee 1 joined work on 2010-07-01 (plus one year) and the company on 2018-01-01 (plus half a
 * year); employee 2 on 2015-09-01 and 2021-06-01.
 */
class ServiceLengthTest {

    /**
     * The shared service under test, taken from the factory once for all tests.
     */
    private static final IEmployeeService<DynamicObject> SERVICE = HRPIServiceFactory.employeeService;

    /**
     * Business key of the hrpi_devconfig row whose businessvalue holds the date.
     */
    private static final String EFFECTIVE_DATE_KEY = "effectivedate_new_calcservicelength";

    /**
     * Built once before all tests and read by each of them.
     */
    private static EmploymentWorld world;

    @BeforeAll
    static void saveWorld() {
        world = new EmploymentWorld();
    }

    @Test
    @SuppressWarnings("unchecked")
    void serviceAgeAtADateCountsSocialAndCompanyYears() {
        Map<Object, Map<String, BigDecimal>> ages = (Map<Object, Map<String, BigDecimal>>) SERVICE.listPersonServiceAgeWithIds(
                map("sign", "employee", "signList", Arrays.asList(world.employee1, world.employee2),
                        "dateTime", TestData.date("2026-01-01"))).get("data");
        // At 2026-01-01, employee 1 has 15.5 years since 2010-07-01 plus 1, giving 16.50. The
        // company gives 8 years plus 0.5, which is 8.50. Employee 2 has 10 years 4 months (10.33)
        // and 4 years 7 months (4.58).
        assertYears("16.50", ages.get(world.employee1).get("socialWorkAge"));
        assertYears("8.50", ages.get(world.employee1).get("companyWorkAge"));
        assertYears("10.33", ages.get(world.employee2).get("socialWorkAge"));
        assertYears("4.58", ages.get(world.employee2).get("companyWorkAge"));

        // With sign "person" and a queryResult, "data" maps each person id straight to one
        // BigDecimal instead of to a map of kinds.
        Map<Object, BigDecimal> company = (Map<Object, BigDecimal>) SERVICE.listPersonServiceAgeWithIds(map("sign", "person",
                "signList", Collections.singletonList(world.person1), "dateTime", TestData.date("2026-01-01"),
                "queryResult", "companyWorkAge")).get("data");
        assertYears("8.50", company.get(world.person1));
    }

    @Test
    void newAlgorithmSplitsTheRangeWhereALengthReachesTheNextStep() {
        Map<Long, Map<String, Map<String, Double>>> halfYears = lengths(SERVICE.listPersonServiceLenByDateRangeNew(range(0.5)));
        // Social service at 2025-12-01 is 15 years 5 months plus 1, which rounds down to 16.0 in
        // half years. At 2026-01-01 it is 15.5 plus 1, which is 16.5, so the range splits there.
        Map<String, Double> steps = ranges("2025-12-01~2025-12-31", 16.0, "2026-01-01~2026-01-31", 16.5);
        assertEquals(steps, halfYears.get(world.employee1).get("socialWork"));
        Map<String, Double> company = ranges("2025-12-01~2025-12-31", 8.0, "2026-01-01~2026-01-31", 8.5);
        assertEquals(company, halfYears.get(world.employee1).get("companyWork"));
        assertEquals(company, halfYears.get(world.employee1).get("comSerCount"));
        // Employee 2's company service is 4.5 years both at 2025-12-01 and at 2026-01-31, so the
        // whole range stays one entry.
        assertEquals(ranges("2025-12-01~2026-01-31", 4.5), halfYears.get(world.employee2).get("companyWork"));

        Map<Long, Map<String, Map<String, Double>>> otherPrecision =
                lengths(SERVICE.listPersonServiceLenByDateRangeNew(range(0.3)));
        // With whole years, 16.5 at January counts as 16, so no split occurs.
        assertEquals(ranges("2025-12-01~2026-01-31", 16.0), otherPrecision.get(world.employee1).get("socialWork"),
                "a precision other than 0.5 counts whole years");
    }

    @Test
    void oldAlgorithmCountsTheSameRangeInItsOwnSteps() {
        Map<String, Map<String, Double>> old = lengths(SERVICE.listPersonServiceLenByDateRange(range(0.5))).get(world.employee1);
        assertEquals(ranges("2025-12-01~2025-12-31", 16.0, "2026-01-01~2026-01-31", 16.5), old.get("socialWork"));
        // Only the values of the company lengths are compared, in map order.
        List<Double> company = Arrays.asList(old.get("companyWork").values().toArray(new Double[0]));
        assertEquals(Arrays.asList(8.0, 8.5), company);
    }

    @Test
    void effectiveDateOfTheNewAlgorithmIsKeptInTheDevelopmentSettings() {
        HRBaseServiceHelper settings = new HRBaseServiceHelper("hrpi_devconfig");
        // The row is created with an earlier date only if absent, so the update below has a row to
        // change.
        if (!settings.isExists(new QFilter("businesskey", "=", EFFECTIVE_DATE_KEY))) {
            DynamicObject setting = settings.generateEmptyDynamicObject();
            setting.set("id", ORM.create().genLongId("hrpi_devconfig"));
            setting.set("businesskey", EFFECTIVE_DATE_KEY);
            setting.set("businessvalue", "2023-01-01");
            settings.saveOne(setting);
        }
        // a first read caches the value, which the update has to clear
        SERVICE.queryServiceLenNewCalcMethodEffectiveDate();

        // The update answers success TRUE for a date.
        Map<String, Object> updated = SERVICE.updateServiceLenNewCalcMethodEffectiveDate(TestData.date("2024-07-01"));
        assertEquals(Boolean.TRUE, updated.get("success"));

        assertEquals(TestData.date("2024-07-01"), SERVICE.queryServiceLenNewCalcMethodEffectiveDate().get("data"));
        // The stored businessvalue is the date written as yyyy-MM-dd.
        assertEquals("2024-07-01", settings.queryOne("businessvalue",
                new QFilter[]{new QFilter("businesskey", "=", EFFECTIVE_DATE_KEY)}).getString("businessvalue"));
        // A null date is refused with success false.
        assertFalse((Boolean) SERVICE.updateServiceLenNewCalcMethodEffectiveDate(null).get("success"));
    }

    @Test
    void refusedRequestsAnswerWithTheirReason() {
        Map<String, Object> reversed = range(0.5);
        // A start after the end date is refused by the new method with errorCode "400".
        reversed.put("startdate", TestData.date("2026-02-01"));
        assertEquals("400", SERVICE.listPersonServiceLenByDateRangeNew(reversed).get("errorCode"));
        Map<String, Object> wholePrecision = range(0.5);
        // A precision of 1 is refused by the old method with "400".
        wholePrecision.put("precision", 1);
        assertEquals("400", SERVICE.listPersonServiceLenByDateRange(wholePrecision).get("errorCode"));
        // Sign "empnumber" answers a message and no data, unlike "employee" and "person".
        Map<String, Object> byNumber = SERVICE.listPersonServiceAgeWithIds(map("sign", "empnumber", "signList",
                Collections.singletonList(world.empNumber(1)), "dateTime", TestData.date("2026-01-01")));
        assertEquals("not support empnumber", byNumber.get("msg"));
        assertNull(byNumber.get("data"));
    }

    private Map<String, Object> range(double precision) {
        return map("employeeids", Arrays.asList(world.employee1, world.employee2), "startdate", TestData.date("2025-12-01"),
                "enddate", TestData.date("2026-01-31"), "precision", precision);
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Map<String, Double>>> lengths(Map<String, Object> result) {
        return (Map<Long, Map<String, Map<String, Double>>>) result.get("data");
    }

    private static Map<String, Double> ranges(Object... rangeValues) {
        Map<String, Double> ranges = new LinkedHashMap<>();
        for (int i = 0; i < rangeValues.length; i += 2) {
            ranges.put((String) rangeValues[i], (Double) rangeValues[i + 1]);
        }
        return ranges;
    }

    private static void assertYears(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "8.50" matches 8.5 as well.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " years, not " + actual);
    }
}
