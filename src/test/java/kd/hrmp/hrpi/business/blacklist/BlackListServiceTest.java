/*
 * Runs BlackListServiceImpl through adding, querying, editing and removing outsiders, and through
 * adding the module's own employees. Each test checks both the hrpi_blacklist rows and the
 * hrpi_blacklistlog entries. The service answers with maps holding a code, and the tests read it
 * as follows. "300" means every row was saved. "301" means a mixed result with per-row outcomes
 * under "data". "302" means the whole batch was refused. The reasons saved in @BeforeAll are
 * shared by all tests. Each test makes its own outsiders with new names and finds them again by
 * name (rowOf), and finds their logs by number and operation (logOf).
 */
package kd.hrmp.hrpi.business.blacklist;

import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.map;
import static kd.hrmp.hrpi.business.blacklist.Leavers.IDENTITY_CARD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.SeedRows;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.BlackListService;
import kd.hrmp.hrpi.business.domian.service.impl.BlackListServiceImpl;

/**
 * The black list: persons from outside added with their cards, found, edited and removed,
 * and the module's own leavers added from their records, each step logged. Reasons are new to
 * each run, as the service finds them by name.
 */
class BlackListServiceTest {

    private static final BlackListService SERVICE = new BlackListServiceImpl();

    private static final HRBaseServiceHelper BLACK_LIST = new HRBaseServiceHelper("hrpi_blacklist");

    private static final HRBaseServiceHelper LOG = new HRBaseServiceHelper("hrpi_blacklistlog");

    /**
     * The code for a refused batch, in which no row is saved, not even the valid ones.
     */
    private static final String REFUSED = "302";

    private static String fraud;

    private static String violence;

    private static String appeal;

    @BeforeAll
    static void saveReasons() {
        // Base data is seeded before the reasons are saved and before any test runs.
        TestData.seedBaseData();
        fraud = SeedRows.unique("Fraud ");
        violence = SeedRows.unique("Violence ");
        appeal = SeedRows.unique("Appeal ");
        // Two reasons for adding an entry and one reason for removing it, kept in separate
        // entities.
        SeedRows.save("hrpi_toblacklistreason", "number", fraud, "name", fraud);
        SeedRows.save("hrpi_toblacklistreason", "number", violence, "name", violence);
        SeedRows.save("hrpi_blacklistrmreason", "number", appeal, "name", appeal);
    }

    @Test
    void addsOutsidersWithTheirCardsAndLogsTheirReasons() {
        // Ann carries a main card, a gender and a reason detail; Bob has only the fields
        // outsider() sets.
        Map<String, Object> ann = outsider("Ann", fraud);
        ann.put("gender", "Female");
        ann.put("maincardtype", "Identity card");
        ann.put("maincardnumber", Leavers.identityCardNumber());
        ann.put("reasondetail", "Forged diploma");
        Map<String, Object> bob = outsider("Bob", violence);

        Map<String, Object> result = SERVICE.newBlackList(list(ann, bob));

        assertEquals("300", result.get("code"), result::toString);
        DynamicObject annRow = rowOf(ann);
        // Numbers are generated as "BL" followed by six digits.
        assertTrue(annRow.getString("number").matches("BL\\d{6}"), annRow.getString("number"));
        assertEquals(fraud, annRow.getString("toreason.name"));
        assertEquals("Female", annRow.getString("gender.name"));
        // The organisation is given by its name and stored as a reference, so its name can be read
        // back through the row.
        assertEquals("Sample Company", annRow.getString("adminororg.name"));
        DynamicObject card = annRow.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(ann.get("maincardnumber"), card.getString("cardnumber"));
        assertTrue(card.getBoolean("ismaincard"));
        // Operation "1" marks an add; removals log "2" and edits log "3".
        DynamicObject annLog = logOf(annRow, "1");
        assertEquals(fraud, annLog.getString("operationreason"));
        assertEquals("Forged diploma", annLog.getString("description"));
        assertEquals(violence, logOf(rowOf(bob), "1").getString("operationreason"));
    }

    @Test
    void findsEntriesByCardContactEmployeeAndFields() {
        Map<String, Object> cyd = outsider("Cyd", fraud);
        cyd.put("maincardtype", "Identity card");
        cyd.put("maincardnumber", Leavers.identityCardNumber());
        cyd.put("email", cyd.get("name") + "@sample.example.com");
        assertEquals("300", SERVICE.newBlackList(list(cyd)).get("code"));
        String name = (String) cyd.get("name");
        String cardNumber = (String) cyd.get("maincardnumber");

        List<Map<String, Object>> byCard = SERVICE.queryBlackListByCardInfo(name, IDENTITY_CARD, cardNumber);
        assertEquals(1, byCard.size());
        assertEquals(fraud, byCard.get(0).get("toreason"));
        assertEquals(cardNumber, byCard.get(0).get("maincardnumber"));
        // An empty name finds the entry by card alone, but a different name excludes it.
        assertEquals(1, SERVICE.queryBlackListByCardInfo("", IDENTITY_CARD, cardNumber).size(), "card alone");
        assertEquals(0, SERVICE.queryBlackListByCardInfo("Other", IDENTITY_CARD, cardNumber).size());
        assertEquals(1, SERVICE.queryBlackListByContactNum(name, "email", (String) cyd.get("email")).size());
        // A null name with a phone still finds the entry.
        assertEquals(1, SERVICE.queryBlackListByContactNum(null, "phone", (String) cyd.get("phone")).size());
        // Employee id 0 finds nothing.
        assertTrue(SERVICE.queryBlackListByPid(0L, "employee").isEmpty());

        // The caller labels each search with its own key. "nobody" shares Cyd's phone but not her
        // name, so it must be left out of the data. That shows name and phone must match together.
        Map<String, Object> byKey = SERVICE.getBlacklistInfo(map(
                "cyd", map("name", name, "phone", cyd.get("phone")),
                "nobody", map("name", name + "-none", "phone", cyd.get("phone"))));
        assertEquals("300", byKey.get("code"));
        Map<?, ?> found = (Map<?, ?>) byKey.get("data");
        assertEquals(name, ((Map<?, ?>) found.get("cyd")).get("name"));
        assertEquals(1, found.size());
        Map<String, Object> halfCard = SERVICE.getBlacklistInfo(map("cyd", map("cardtype", IDENTITY_CARD)));
        // A card type without its card number gives "303".
        assertEquals("303", halfCard.get("code"), "a card type without its number");

        // Searching by name alone throws instead of returning results.
        assertThrows(KDBizException.class, () -> SERVICE.queryBlackListByFields(map("name", name)));
    }

    @Test
    void editsAnEntryAndLogsEachChangedField() {
        Map<String, Object> dan = outsider("Dan", fraud);
        assertEquals("300", SERVICE.newBlackList(list(dan)).get("code"));
        String number = rowOf(dan).getString("number");
        // Putting "1" in front of the old phone gives a phone that surely differs.
        String newPhone = "1" + dan.get("phone");

        // The second row names a number that does not exist, so the batch ends with "301" and a
        // per-number outcome.
        Map<String, Object> result = SERVICE.editBlackList(list(
                map("number", number, "issysperson", "0", "name", dan.get("name"), "phone", newPhone,
                        "toreason", violence),
                map("number", number + "-none", "issysperson", "0", "name", "Nobody")));

        assertEquals("301", result.get("code"), result::toString);
        Map<?, ?> outcomes = (Map<?, ?>) result.get("data");
        assertEquals("success", outcomes.get(number));
        assertTrue(String.valueOf(outcomes.get(number + "-none")).contains("can not find"));
        DynamicObject edited = BLACK_LIST.loadDynamicObject(new QFilter("number", "=", number));
        assertEquals(newPhone, edited.getString("phone"));
        assertEquals(violence, edited.getString("toreason.name"));
        Map<String, String> changes = new HashMap<>();
        // Each changed field is logged as a before-and-after pair. Keying by the old value lets
        // the checks below find the phone and reason changes, and confirm the unchanged name is
        // absent.
        for (DynamicObject change : logOf(edited, "3").getDynamicObjectCollection("entryentity")) {
            changes.put(change.getString("updatebefore"), change.getString("updateafter"));
        }
        assertEquals(newPhone, changes.get((String) dan.get("phone")));
        assertEquals(violence, changes.get(fraud));
        assertTrue(!changes.containsKey(dan.get("name")), "the name did not change");

        // An outsider can be edited only by number; a row without one refuses the batch.
        assertEquals(REFUSED, SERVICE.editBlackList(list(map("issysperson", "0", "name", "Eve"))).get("code"),
                "an outsider without number");
    }

    @Test
    void removesAnEntryWithItsRemovalReason() {
        Map<String, Object> fay = outsider("Fay", fraud);
        assertEquals("300", SERVICE.newBlackList(list(fay)).get("code"));
        DynamicObject row = rowOf(fay);
        String number = row.getString("number");

        // With an unknown removal reason, the call fails and the entry stays.
        Map<String, Object> unknownReason = SERVICE.deleteBlackList(map("number", number, "rmReason", appeal + "-none"));
        assertEquals(Boolean.FALSE, unknownReason.get("success"));
        assertTrue(BLACK_LIST.isExists(new QFilter("number", "=", number)), "kept on an unknown reason");

        Map<String, Object> removed = SERVICE.deleteBlackList(map("number", number, "rmReason", appeal,
                "rmReasonDetail", "Court ruling"));
        assertEquals(Boolean.TRUE, removed.get("success"), removed::toString);
        assertTrue(!BLACK_LIST.isExists(new QFilter("number", "=", number)));
        DynamicObject log = logOf(row, "2");
        assertEquals(appeal, log.getString("operationreason"));
        assertEquals("Court ruling", log.getString("description"));
        // Removing the same number a second time fails, because the entry is already gone.
        assertEquals(Boolean.FALSE, SERVICE.deleteBlackList(map("number", number, "rmReason", appeal)).get("success"));
    }

    @Test
    void refusesABatchWithAnIncompleteOrRepeatedRowAndSavesNone() {
        Map<String, Object> gil = outsider("Gil", fraud);
        Map<String, Object> noPhone = outsider("Hal", fraud);
        noPhone.remove("phone");
        Map<String, Object> halfCard = outsider("Ivy", fraud);
        halfCard.put("maincardtype", "Identity card");
        Map<String, Object> secondCardOnly = outsider("Jon", fraud);
        secondCardOnly.put("cardtype", "Identity card");
        secondCardOnly.put("cardnumber", Leavers.identityCardNumber());

        // Each bad row is paired with the valid Gil, and every batch is refused. The last pass
        // sends Gil twice, so a repeated row refuses the batch too. A second card without a main
        // card counts as incomplete.
        for (Map<String, Object> refused : Arrays.asList(noPhone, halfCard, secondCardOnly, gil)) {
            assertEquals(REFUSED, SERVICE.newBlackList(list(gil, refused)).get("code"), refused::toString);
        }
        // An empty list is refused as well.
        assertEquals(REFUSED, SERVICE.newBlackList(new ArrayList<>()).get("code"));
        // Gil was in four refused batches and must never have been saved.
        assertNull(BLACK_LIST.loadDynamicObject(new QFilter("name", "=", gil.get("name"))));
    }

    @Test
    void savesTheRowsThatPassAndReportsTheOthers() {
        Map<String, Object> kim = outsider("Kim", fraud);
        Map<String, Object> unknownReason = outsider("Lou", fraud + "-none");
        Map<String, Object> badCard = outsider("Max", fraud);
        badCard.put("maincardtype", "Identity card");
        // This number must fail the service's identity-card format check; the assertion below
        // looks for its error message.
        badCard.put("maincardnumber", "110101199003071234");
        Map<String, Object> outsiderWithEmployee = outsider("Ned", fraud);
        // An outsider must not carry an employee id.
        outsiderWithEmployee.put("employee", 1L);

        Map<String, Object> result = SERVICE.newBlackList(list(kim, unknownReason, badCard, outsiderWithEmployee));

        assertEquals("301", result.get("code"), result::toString);
        Map<?, ?> outcomes = (Map<?, ?>) result.get("data");
        // Rows without a number are reported under key(), built from name, phone and reason.
        assertEquals("success", outcomes.get(key(kim)));
        // The outcome for an unknown reason begins with the field name "toreason".
        assertTrue(String.valueOf(outcomes.get(key(unknownReason))).startsWith("toreason"));
        assertTrue(String.valueOf(outcomes.get(key(badCard))).contains("身份证格式不正确"));
        assertTrue(String.valueOf(outcomes.get(key(outsiderWithEmployee))).contains("企业人ID不需要填写"));
        assertTrue(BLACK_LIST.isExists(new QFilter("name", "=", kim.get("name"))));
        for (Map<String, Object> refused : Arrays.asList(unknownReason, badCard, outsiderWithEmployee)) {
            assertTrue(!BLACK_LIST.isExists(new QFilter("name", "=", refused.get("name"))), refused::toString);
        }
    }

    @Test
    void addsTheModulesLeaversFromTheirRecords() {
        // A new world for this test, separate from the one in BlackListEmpInfoServiceTest.
        Leavers world = new Leavers();
        long unknown = world.stayer.employee + 1_000_000L;
        // The leaver is sent with data source "3" and a quit date; the stayer uses "1" and has no
        // quit date.
        Map<String, Object> leaver = map("employee", world.leaver.employee, "name", world.leaver.name,
                "toreason", fraud, "datasource", "3", "issysperson", "1", "quitdate", TestData.date("2024-06-30"));
        Map<String, Object> stayer = map("employee", world.stayer.employee, "name", world.stayer.name,
                "toreason", violence, "datasource", "1", "issysperson", "1");

        Map<String, Object> result = SERVICE.newBlackListForSysPerson(list(leaver, stayer,
                map("employee", unknown, "name", "Nobody", "toreason", fraud, "datasource", "1", "issysperson", "1")));

        assertEquals("301", result.get("code"), result::toString);
        Map<?, ?> outcomes = (Map<?, ?>) result.get("data");
        assertEquals("insert success", outcomes.get(String.valueOf(world.leaver.employee)));
        assertEquals("insert success", outcomes.get(String.valueOf(world.stayer.employee)));
        // An unknown employee still gets an outcome entry; its text is not checked.
        assertTrue(outcomes.containsKey(String.valueOf(unknown)));
        DynamicObject row = BLACK_LIST.loadDynamicObject(new QFilter("employee", "=", world.leaver.employee));
        assertEquals(world.leaver.name, row.getString("name"));
        assertEquals(world.leaver.number, row.getString("empnumber"));
        assertEquals(world.leaver.phone, row.getString("phone"));
        assertTrue(row.getBoolean("issysperson"));
        // Organisation and position are filled from the employee's own records, since the input
        // map has neither.
        assertEquals(ORG_RD, row.getLong("adminorg_id"));
        assertEquals(POS_RD_ENGINEER, row.getLong("position_id"));
        assertEquals(world.leaverCard, row.getDynamicObjectCollection("entryentity").get(0).getString("cardnumber"));
        assertEquals(fraud, logOf(row, "1").getString("operationreason"));
        assertEquals(world.leaver.employee,
                SERVICE.queryBlackListByPid(world.leaver.employee, "employee").get(0).get("employeeid"));

        // Adding the same employee again is reported as already existing, not saved a second time.
        Map<String, Object> again = SERVICE.newBlackListForSysPerson(list(stayer));
        assertEquals("data existed already", ((Map<?, ?>) again.get("data")).get(String.valueOf(world.stayer.employee)));
        leaver.remove("quitdate");
        // A leaver without a quit date refuses the batch.
        assertEquals(REFUSED, SERVICE.newBlackListForSysPerson(list(leaver)).get("code"), "a leaver without quit date");
        stayer.put("employee", String.valueOf(world.stayer.employee));
        // An employee id given as text instead of a number refuses the batch.
        assertEquals(REFUSED, SERVICE.newBlackListForSysPerson(list(stayer)).get("code"), "an employee id as text");
    }

    /**
     * A person from outside the system, new to the run, listed for the reason.
     */
    private static Map<String, Object> outsider(String firstName, String reason) {
        String name = SeedRows.unique(firstName + " ");
        // The phone is "138" followed by the name's last eight characters, so it changes with each
        // unique name.
        return map("name", name, "phone", "138" + name.substring(name.length() - 8), "toreason", reason,
                "issysperson", "0", "datasource", "1", "adminororg", "Sample Company");
    }

    /**
     * The key the service reports a row without number under: name, phone and reason.
     */
    private static String key(Map<String, Object> row) {
        // Starting with "" forces string joining, so a missing field appears as "null". For
        // example, Kim's key is her name, then her phone, then the fraud reason name, with nothing
        // between them.
        return "" + row.get("name") + row.get("phone") + row.get("toreason");
    }

    private static DynamicObject rowOf(Map<String, Object> entry) {
        return BLACK_LIST.loadDynamicObject(new QFilter("name", "=", entry.get("name")));
    }

    private static DynamicObject logOf(DynamicObject row, String operation) {
        // Finds a row's log by its number and the operation code, so each test gets the log of its
        // own add, edit or remove.
        return LOG.loadDynamicObject(new QFilter[]{new QFilter("personnumber", "=", row.getString("number")),
                new QFilter("operation", "=", operation)});
    }

    @SafeVarargs
    private static List<Map<String, Object>> list(Map<String, Object>... rows) {
        // Copied into an ArrayList so the service gets a list it can change, which Arrays.asList
        // alone does not give.
        return new ArrayList<>(Arrays.asList(rows));
    }
}
