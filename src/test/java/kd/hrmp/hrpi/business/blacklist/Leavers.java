package kd.hrmp.hrpi.business.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.SeedRows;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Test support: two employees added through the module's add-employee service as research
 * engineers of the sample company since 2020-03-01, each with an identity card. The leaver then
 * leaves on 2024-06-30 through the labour-relation service and has a quit bill without a quit
 * application; the stayer stays on the job. Names, phones and card numbers are new to each world.
 */
final class Leavers {

    static final long ORG_RD = 3000000000003L;

    static final long POS_RD_ENGINEER = 3000000000202L;

    static final long JOB_ENGINEER = 3000000000101L;

    static final long IDENTITY_CARD = 1010L;

    private static final long ON_THE_JOB = 1010L;

    private static final long LEFT = 1020L;

    final Hire leaver;

    final Hire stayer;

    /**
     * One person hired: the ids and the values the world gave.
     */
    static final class Hire {

        final long person = ORM.create().genLongId("hrpi_person");

        final long employee = ORM.create().genLongId("hrpi_employee");

        final String number = SeedRows.unique("BLW");

        final String name = "Name " + number;

        final String phone = String.format("139%08d", employee % 100_000_000L);

        final String card = identityCardNumber();
    }

    Leavers() {
        TestData.seedBaseData();
        leaver = new Hire();
        stayer = new Hire();
        Map<String, Object> added = IApplyApplication.getInstance().addEmployee(
                new ArrayList<>(Arrays.asList(item(leaver), item(stayer))));
        assertEquals(Boolean.TRUE, added.get("success"), added::toString);
        Map<String, Object> left = IApplyApplication.getInstance().saveEmpentrels(new ArrayList<>(Arrays.asList(
                map("employee", leaver.employee, "number", leaver.number, "laborrelstatus", LEFT,
                        "enddate", TestData.date("2024-06-30"), "lastworkdate", TestData.date("2024-06-30")))));
        assertEquals(Boolean.TRUE, left.get("success"), left::toString);
        for (Hire hire : Arrays.asList(leaver, stayer)) {
            SeedRows.save("hrpi_percre", "person", hire.person, "credentialstype", IDENTITY_CARD, "number", hire.card,
                    "ismajor", Boolean.TRUE);
        }
        SeedRows.save("htm_quitbill", "employee", leaver.employee, "billstatus", "C",
                "aemail", leaver.number + "@sample.example.com", "contractenddate", "2024-06-30");
    }

    /**
     * A valid number of a mainland identity card that no other call of the run gives: a day of
     * birth and a sequence drawn from a new id, and the check character over both.
     */
    static String identityCardNumber() {
        long id = ORM.create().genLongId("hrpi_percre");
        LocalDate birth = LocalDate.of(1980, 1, 1).plusDays(id / 1000 % 9000);
        String body = String.format("110101%tY%<tm%<td%03d", birth, id % 1000);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        return body + "10X98765432".charAt(sum % 11);
    }

    /**
     * A mutable map of the name/value pairs.
     */
    static Map<String, Object> map(Object... nameValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /**
     * The add-employee item of a full-time research engineer on the job since 2020-03-01.
     */
    private static Map<String, Object> item(Hire hire) {
        Map<String, Object> assignment = map("isprimary", Boolean.TRUE, "startdate", TestData.date("2020-03-01"),
                "adminorg", ORG_RD, "position", POS_RD_ENGINEER, "postype", 1010L);
        List<Map<String, Object>> assignments = new ArrayList<>(Arrays.asList(assignment));
        Map<String, Object> baseInfo = map("startdate", TestData.date("2020-03-01"), "laborrelstatus", ON_THE_JOB,
                "laborreltype", 1010L, "isprimaryscope", Boolean.TRUE, "employee", hire.employee,
                "cmpemp", ORM.create().genLongId("hrpi_cmpemp"), "depemp", ORM.create().genLongId("hrpi_depemp"),
                "empposorgrels", assignments);
        return map("person", hire.person, "number", hire.number, "name", hire.name, "phone", hire.phone,
                "pernontsprop", map("gender", 1020L), "baseinfo", baseInfo);
    }
}
