/*
 * Seeds a bank, two card purposes and an account relation, hires two employees, and drives
 * perBankCardService through add, modify and delete with item maps built by card(). In those maps
 * the ".id" keys point at the seeded rows and at the hire's person and employee. upload() writes
 * each attachment to the file store's temp folder and names it by a URL carrying the temp id. The
 * test then finds the attachments as fs_attachment rows keyed by the card id and checks that the
 * stored file exists. Versions are told apart by iscurrentversion and datastatus, with boid tying
 * every version to the card id; a null parameter map is expected back unsuccessful with a message.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static kd.hrmp.hrpi.business.Hires.list;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileStore;
import kd.bos.launcher.Seeds;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * Bank cards of employees (perBankCardService): added with the platform's save operation,
 * modified as new versions with their attachments, deleted with all their versions.
 */
class PerBankCardServiceImplTest {

    /**
     * Fixed ids under which seedBankData stores the bank, the two purposes and the account
     * relation, so card() can refer to them.
     */
    private static final long BANK = 4_610_000_000_001L;

    private static final long SALARY = 4_610_000_000_011L;

    private static final long EXPENSES = 4_610_000_000_012L;

    private static final long OWN_ACCOUNT = 4_610_000_000_021L;

    private static final HRBaseServiceHelper CARDS = new HRBaseServiceHelper("hrpi_perbankcard");

    @Test
    void addsModifiesAndDeletesCardsWithTheirAttachments() {
        seedBankData();
        Hire ann = Hires.hired("Ann Card", "2023-01-01", Hires.ORG_RD, Hires.POS_RD_ENGINEER);
        Hire ben = Hires.hired("Ben Card", "2023-02-01", Hires.ORG_HR, Hires.POS_HR);
        long annCard = ORM.create().genLongId("hrpi_perbankcard");
        long benCard = ORM.create().genLongId("hrpi_perbankcard");

        // The card ids are generated beforehand and passed in the items, so the test can look the
        // cards up by them; Ann's card carries two purposes and one upload, Ben's none.
        Map<String, Object> added = HRPIServiceFactory.perBankCardService.addPerBankCardResult(map("ishasright", "true",
                "dataList", list(card(annCard, ann, "6222000011112222", Arrays.asList(SALARY, EXPENSES), upload("front.png")),
                        card(benCard, ben, "6222000033334444", Collections.emptyList(), null))));

        // added::toString builds the failure message only when the assertion fails, printing the
        // whole answer.
        assertEquals(Boolean.TRUE, added.get("success"), added::toString);
        DynamicObject annCurrent = current(annCard);
        assertEquals("6222000011112222", annCurrent.getString("bankcardnum"));
        assertEquals(ann.person, annCurrent.getLong("person_id"));
        assertEquals(2, annCurrent.getDynamicObjectCollection("cardpurpose").size());
        // A newly added card is expected at datastatus "1".
        assertEquals("1", annCurrent.getString("datastatus"));
        List<DynamicObject> annFiles = attachments(annCard);
        assertEquals(Collections.singletonList("front.png"), names(annFiles));
        assertTrue(FileStore.exists(annFiles.get(0).getString("url")), annFiles.get(0).getString("url"));

        // Each change keeps the card's id and adds boid with the same value, tying the new version
        // to the card; Ann's gets a new number, one purpose and a second upload.
        Map<String, Object> annChange = card(annCard, ann, "6222000055556666", Collections.singletonList(SALARY),
                upload("back.png"));
        annChange.put("boid", annCard);
        Map<String, Object> benChange = card(benCard, ben, "6222000077778888", Collections.singletonList(EXPENSES), null);
        benChange.put("boid", benCard);
        Map<String, Object> modified = HRPIServiceFactory.perBankCardService.modifyPerBankCardResult(
                map("dataList", list(annChange, benChange)));

        assertEquals(Boolean.TRUE, modified.get("success"), modified::toString);
        assertEquals("6222000055556666", current(annCard).getString("bankcardnum"));
        assertEquals("6222000077778888", current(benCard).getString("bankcardnum"));
        // Maps the non-current versions of Ann's card from number to datastatus; toMap throws on a
        // repeated key, so this also expects each number to appear once, the old one at "2" and
        // the new one at "1".
        Map<String, String> annVersions = Arrays.stream(CARDS.loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", annCard), new QFilter("iscurrentversion", "=", Boolean.FALSE)}))
                .collect(Collectors.toMap(version -> version.getString("bankcardnum"), version -> version.getString("datastatus")));
        assertEquals("2", annVersions.get("6222000011112222"));
        assertEquals("1", annVersions.get("6222000055556666"));
        // The modify keeps the first upload and adds the second; names() sorts them, so back.png
        // comes first.
        assertEquals(Arrays.asList("back.png", "front.png"), names(attachments(annCard)));

        // The delete takes Ben's card id; the check below expects no row left whose boid or id is
        // that card, so every version goes, while Ann's card is untouched.
        assertTrue(HRPIServiceFactory.perBankCardService.deletePerBankCard(Boolean.TRUE, list(map("id", benCard))));

        assertEquals(0, CARDS.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", benCard)
                .or(new QFilter("id", "=", benCard))}).length);
        assertEquals("6222000055556666", current(annCard).getString("bankcardnum"));
    }

    @Test
    void refusesACallWithoutParameters() {
        // Both calls get null and are expected to answer with success false and "param is null"
        // instead of throwing.
        Map<String, Object> added = HRPIServiceFactory.perBankCardService.addPerBankCardResult(null);
        Map<String, Object> modified = HRPIServiceFactory.perBankCardService.modifyPerBankCardResult(null);

        assertEquals(Boolean.FALSE, added.get("success"));
        assertEquals("param is null", added.get("message"));
        assertEquals(Boolean.FALSE, modified.get("success"));
        assertEquals("param is null", modified.get("message"));
    }

    private static void seedBankData() {
        // Feature.OrderedField keeps the JSON keys in the order written, so Seeds.load sees the
        // entities in that order.
        Seeds.load(JSON.parseObject("{\"bd_bebank\": [{\"id\": " + BANK + ", \"number\": \"BK-T1\", \"name\": \"Test Bank\"}],"
                + " \"hbss_bankpurpose\": [{\"id\": " + SALARY + ", \"number\": \"BP-T1\", \"name\": \"Salary\"},"
                + " {\"id\": " + EXPENSES + ", \"number\": \"BP-T2\", \"name\": \"Expenses\"}],"
                + " \"hbss_payrollacrelation\": [{\"id\": " + OWN_ACCOUNT + ", \"number\": \"AR-T1\", \"name\": \"Own\"}]}",
                Feature.OrderedField));
    }

    /**
     * One item of a card call, as the callers give it.
     */
    private static Map<String, Object> card(long id, Hire owner, String number, List<Long> purposes,
                                            Map<String, Object> attachment) {
        // Reference fields are given by "<field>.id" keys; the purposes are copied into a new
        // ArrayList, which, unlike emptyList or singletonList, can be modified.
        Map<String, Object> card = map("id", id, "person.id", owner.person, "employee.id", owner.employee,
                "bankcardnum", number, "bankdeposit.id", BANK, "cardpurpose.id", new ArrayList<>(purposes),
                "accountrelation.id", OWN_ACCOUNT, "username", "Card owner", "description", "salary card");
        // Without an upload the item has no "attachment" key at all.
        if (attachment != null) {
            card.put("attachment", list(attachment));
        }
        return card;
    }

    /**
     * A file uploaded to the temporary folder, as the attachment item that names it.
     */
    private static Map<String, Object> upload(String name) {
        // A generated id after the prefix gives each upload its own temp file, whose content is
        // just the name's UTF-8 bytes.
        String tempId = "card" + ORM.create().genLongId("fs_attachment");
        FileStore.write(FileStore.TEMP_FOLDER + "/" + tempId, name.getBytes(StandardCharsets.UTF_8));
        // The id parameter of the URL is the temp id, which is how the item names the stored temp
        // file.
        return map("url", "https://files.example/tempfile/download.do?configKey=card&id=" + tempId, "name", name);
    }

    /**
     * The current version of a card is the row whose id is the card id and whose iscurrentversion
     * is true.
     */
    private static DynamicObject current(long card) {
        return CARDS.loadDynamicObject(new QFilter[]{new QFilter("id", "=", card),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    /**
     * Matches fs_attachment rows by entity number and by billpkid, which holds the card id as a
     * string.
     */
    private static List<DynamicObject> attachments(long card) {
        return Arrays.asList(new HRBaseServiceHelper("fs_attachment").loadDynamicObjectArray(new QFilter[]{
                new QFilter("entitynum", "=", "hrpi_perbankcard"), new QFilter("billpkid", "=", String.valueOf(card))}));
    }

    /**
     * Sorting makes the comparisons independent of load order.
     */
    private static List<String> names(List<DynamicObject> attachments) {
        return attachments.stream().map(attachment -> attachment.getString("name")).sorted()
                .collect(Collectors.toList());
    }
}
