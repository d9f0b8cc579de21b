/*
 * Checks how the blacklist repository builds, saves, edits and logs rows, and checks the page
 * helpers, against the seeded base data and a reason row saved once before all tests. A map from
 * params stands for one row. assembleDy turns such maps into new rows, assembleDyEdit lays them
 * over the stored rows found by number, and saveAtt saves either kind together with its card
 * entries. The edit test then passes the edited row and its stored version to saveBlackListLog,
 * which logs each changed field. Numbers from StoreRows.unique keep the tests from seeing one
 * another's rows.
 */
package kd.hrmp.hrpi.business.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.HostFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.repository.BlackListForPageUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBlackListLogRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIBlackListRepository;

/**
 * HRPIBlackListRepository, HRPIBlackListLogRepository and BlackListForPageUtils: blacklist rows
 * built from parameters, saved, edited and logged, and the page helpers.
 */
class BlackListRepositoryTest {

    /**
     * A single instance shared by all the tests.
     */
    private static final HRPIBlackListRepository REPOSITORY = HRPIBlackListRepository.getInstance();

    /**
     * A seeded credential type id, used as the main card type in every parameter map.
     */
    private static final long IDENTITY_CARD = 1010L;

    /**
     * The id of the reason saved in saveRows; params reads it, so saveRows has to run first.
     */
    private static long reason;

    @BeforeAll
    static void saveRows() {
        TestData.seedBaseData();
        reason = StoreRows.save("hrpi_toblacklistreason", "number", StoreRows.unique("R"), "name", "Fraud").getLong("id");
    }

    /**
     * The main card number is built from the name, so an edit that renames a person also changes
     * the main card number.
     */
    private static Map<String, Object> params(String number, String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        params.put("name", name);
        params.put("phone", "13800000000");
        params.put("gender", 1010L);
        params.put("toreason", reason);
        params.put("reasondetail", "Forged papers");
        // The key is present with a null value.
        params.put("quitreason", null);
        params.put("maincardtype", IDENTITY_CARD);
        params.put("maincardnumber", "ID-" + name);
        return params;
    }

    @Test
    void newRowsAreNumberedByTheCodeRuleAndSavedWithTheirCards() {
        // An empty number makes assembleDy number the row by the code rule: BL followed by six
        // digits.
        DynamicObject row = REPOSITORY.assembleDy(Collections.singletonList(params("", "Ann"))).get(0);
        assertTrue(row.getString("number").matches("BL\\d{6}"), row.getString("number"));
        assertEquals(1010L, row.getLong("gender_id"));
        // assembleDy stamps a creation time and marks the row as not a system person.
        assertTrue(row.getDate("createtime") != null && !row.getBoolean("issysperson"));
        REPOSITORY.saveAtt(new DynamicObject[]{row});
        QFilter byNumber = new QFilter("number", "=", row.getString("number"));
        // An empty select list loads the whole row, including its card entry rows.
        DynamicObject saved = REPOSITORY.queryOne("", byNumber.toArray());
        DynamicObjectCollection cards = saved.getDynamicObjectCollection("entryentity");
        assertEquals(1, cards.size());
        assertEquals("ID-Ann", cards.get(0).getString("cardnumber"));
        // The card built from maincardtype and maincardnumber is saved as the row's only card and
        // marked as the main one.
        assertTrue(cards.get(0).getBoolean("ismaincard"));
        assertEquals("Fraud", REPOSITORY.queryOne("toreason.name", byNumber.toArray()).getString("toreason.name"));
        assertEquals(1, REPOSITORY.queryByFilter("id", byNumber.toArray()).length);
        // A null select list still returns the matching row.
        assertEquals(1, REPOSITORY.queryByFilter(null, byNumber.toArray()).length);
        REPOSITORY.delAttment(byNumber.toArray());
        assertNull(REPOSITORY.queryOne("id", byNumber.toArray()));
        // A new empty row starts with no card entries.
        assertEquals(0, REPOSITORY.generateEmptyDy().getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void editsOverlayTheStoredRowAndAreLoggedFieldByField() {
        String number = StoreRows.unique("BLT");
        REPOSITORY.saveAtt(REPOSITORY.assembleDy(Collections.singletonList(params(number, "Bob")))
                .toArray(new DynamicObject[0]));
        List<Map<String, Object>> edits = new ArrayList<>();
        edits.add(params(number, "Bobby"));
        // A number with no stored row: assembleDyEdit reports it in messages and drops it from
        // right.
        edits.add(params("missing-" + number, "Nobody"));
        Map<String, String> messages = new HashMap<>();
        Set<String> right = new HashSet<>(Arrays.asList(number, "missing-" + number));
        Map<String, DynamicObject> before = new HashMap<>();
        // right is read and written: numbers that fail are removed from it. before receives the
        // stored row of each edited number, keyed by number.
        List<DynamicObject> edited = REPOSITORY.assembleDyEdit(edits, messages, right, before);
        assertEquals(1, edited.size());
        assertEquals(Collections.singleton(number), right);
        assertTrue(messages.containsKey("missing-" + number));
        assertEquals("Bob", before.get(number).getString("name"));
        assertEquals("Bobby", edited.get(0).getString("name"));
        // The edit carries only a main card, so it replaces the stored main card instead of adding
        // a second one.
        assertEquals(1, edited.get(0).getDynamicObjectCollection("entryentity").size(), "the main card replaced");
        REPOSITORY.saveAtt(edited.toArray(new DynamicObject[0]));
        assertEquals("ID-Bobby", REPOSITORY.queryOne("", new QFilter("number", "=", number).toArray())
                .getDynamicObjectCollection("entryentity").get(0).getString("cardnumber"));

        // The operation code "3" is stored as given on the log.
        Map<String, Object> result = BlackListForPageUtils.getInstance().saveBlackListLog("3", edited.get(0),
                before.get(number));
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject log = new HRBaseServiceHelper("hrpi_blacklistlog").loadDynamicObject(
                new QFilter("personnumber", "=", number));
        assertEquals("3", log.getString("operation"));
        Map<String, String> changes = new HashMap<>();
        // Maps each entry's old value to its new value, so the checks do not depend on the order
        // of the entries.
        for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
            changes.put(entry.getString("updatebefore"), entry.getString("updateafter"));
        }
        assertEquals("Bobby", changes.get("Bob"));
        // Card changes are logged as the card type name, a hyphen and the card number.
        assertEquals("Identity card-ID-Bobby", changes.get("Identity card-ID-Bob"));
        // Only the name and the main card changed, and fields equal to their stored values get no
        // entry.
        assertEquals(2, changes.size());
    }

    @Test
    void anEditOfBothCardsUpdatesTheStoredSecondCard() {
        String number = StoreRows.unique("BLC");
        DynamicObject passport = StoreRows.save("hbss_credentialstype", "number", StoreRows.unique("P"), "name", "Passport");
        Map<String, Object> created = params(number, "Cal");
        // At creation the second card's type is given as an id.
        created.put("cardtype", passport.getLong("id"));
        created.put("cardnumber", "P-1");
        REPOSITORY.saveAtt(REPOSITORY.assembleDy(Collections.singletonList(created)).toArray(new DynamicObject[0]));
        Map<String, Object> edit = params(number, "Cal");
        // At edit time the same type is given as a whole row.
        edit.put("cardtype", passport);
        edit.put("cardnumber", "P-2");
        Map<String, String> messages = new HashMap<>();

        List<DynamicObject> edited = REPOSITORY.assembleDyEdit(Collections.singletonList(edit), messages,
                new HashSet<>(Collections.singleton(number)), new HashMap<>());

        // The messages are only turned into text if the assertion fails.
        assertEquals(1, edited.size(), messages::toString);
        DynamicObjectCollection cards = edited.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, cards.size());
        for (DynamicObject card : cards) {
            // The main card keeps the number built from the name, and the other card takes the
            // edited number. The count of two shows that the stored second card was updated, not
            // appended.
            assertEquals(card.getBoolean("ismaincard") ? "ID-Cal" : "P-2", card.getString("cardnumber"));
        }
    }

    @Test
    void aLogThatCannotBeSavedGivesNull() {
        // Built but not saved; saveBlackListLog saves it.
        DynamicObject log = StoreRows.row("hrpi_blacklistlog", "number", StoreRows.unique("L"), "operation", "1");
        // A log that saves successfully comes back as the same instance.
        assertSame(log, HRPIBlackListLogRepository.saveBlackListLog(log));
        // queryOriginalOne gives a plain row holding only number; saving it fails, and the
        // repository returns null instead of throwing.
        DynamicObject plainRow = new HRBaseServiceHelper("hrpi_blacklistlog").queryOriginalOne("number",
                new QFilter("id", "=", log.getLong("id")).toArray());
        assertNull(HRPIBlackListLogRepository.saveBlackListLog(plainRow));
    }

    @Test
    void pageHelpersBuildAndShowForms() {
        Map<String, Object> custom = Collections.singletonMap("orgIds", "1");
        // showFormParam puts the target key into the open style and copies in the custom
        // parameters.
        FormShowParameter parameter = BlackListForPageUtils.getInstance().showFormParam(ShowType.MainNewTabPage,
                "hrpi_blacklist", custom, "tab1");
        assertEquals("tab1", parameter.getOpenStyle().getTargetKey());
        assertEquals("1", parameter.getCustomParams().get("orgIds"));
        HostFormView view = new HostFormView();
        // HostFormView records the forms it is asked to show, so the test can check that this
        // parameter was shown with the callback attached.
        BlackListForPageUtils.getInstance().showForm(parameter, view, new CloseCallBack("closed"));
        assertSame(parameter, view.getShownForms().get(0));
        assertEquals("closed", parameter.getCloseCallBack().getActionId());
        assertTrue(BlackListForPageUtils.isEmail("ann.lee@sample.example.com"));
        // An address whose domain has no dot is rejected.
        assertFalse(BlackListForPageUtils.isEmail("ann.lee@localhost"));
    }
}
