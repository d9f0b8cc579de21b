package kd.hrmp.hrpi.business.blacklist;

import static kd.hrmp.hrpi.business.Hires.LEFT;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.hire;
import static kd.hrmp.hrpi.business.Hires.item;
import static kd.hrmp.hrpi.business.Hires.list;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.hrmp.hrpi.business.Hires.Hire;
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

    static final long IDENTITY_CARD = 1010L;

    final Hire leaver;

    final Hire stayer;

    /**
     * The numbers of the identity cards of the leaver and the stayer.
     */
    final String leaverCard = identityCardNumber();

    final String stayerCard = identityCardNumber();

    Leavers() {
        leaver = hire("Name " + SeedRows.unique("BLW"));
        stayer = hire("Name " + SeedRows.unique("BLW"));
        Map<String, Object> added = IApplyApplication.getInstance().addEmployee(list(
                item(leaver, "2020-03-01", ORG_RD, POS_RD_ENGINEER), item(stayer, "2020-03-01", ORG_RD, POS_RD_ENGINEER)));
        assertEquals(Boolean.TRUE, added.get("success"), added::toString);
        Map<String, Object> left = IApplyApplication.getInstance().saveEmpentrels(list(
                map("employee", leaver.employee, "number", leaver.number, "laborrelstatus", LEFT,
                        "enddate", TestData.date("2024-06-30"), "lastworkdate", TestData.date("2024-06-30"))));
        assertEquals(Boolean.TRUE, left.get("success"), left::toString);
        SeedRows.save("hrpi_percre", "person", leaver.person, "credentialstype", IDENTITY_CARD, "number", leaverCard,
                "ismajor", Boolean.TRUE);
        SeedRows.save("hrpi_percre", "person", stayer.person, "credentialstype", IDENTITY_CARD, "number", stayerCard,
                "ismajor", Boolean.TRUE);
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
}
