/*
 * Seeds two reasons, two system persons and one removal record in one JSON load. It then writes
 * two blacklist logs for the first person through BlackListForPageUtils and reads them back by
 * person number. Operation "2" gets the removal record as its third argument. Operation "3" gets
 * the second person, whose values become the before side of each change. The assertions check the
 * removal reason taken from base data, the removal detail as description, and a single change row
 * for the reason detail.
 */
package kd.hrmp.hrpi.business.domian.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Seeds;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Operation logs of the blacklist kept for a page: a removal names the removal reason by its base
 * data before its text, and an edit of a system person lists only the changes to its reasons.
 */
class BlackListForPageUtilsTest {

    private static final BlackListForPageUtils UTILS = BlackListForPageUtils.getInstance();

    private static final HRBaseServiceHelper BLACKLIST = new HRBaseServiceHelper("hrpi_blacklist");

    @Test
    void aRemovalNamesItsReasonDataAndASystemPersonsEditOnlyItsReasonChanges() {
        // The ids are fixed so that toreason, removereason and the loads below can refer to them.
        // Feature.OrderedField keeps the keys in the order written.
        Seeds.load(JSON.parseObject("{"
                + "\"hrpi_toblacklistreason\": [{\"id\": 7187000000001, \"number\": \"BLU-T\", \"name\": \"Fraud\"}],"
                + "\"hrpi_blacklistrmreason\": [{\"id\": 7187000000002, \"number\": \"BLU-R\", \"name\": \"Cleared\"}],"
                + "\"hrpi_blacklist\": [" + person(7_187_000_000_011L, "BLU001", "Gus", "Forged papers") + ", "
                + person(7_187_000_000_012L, "BLU002", "Gustav", "Forged documents") + "],"
                + "\"hpfs_rmblacklist\": [{\"id\": 7187000000021, \"removereason\": 7187000000002, \"rmreasonstr\": \"typed\","
                + " \"rmreasondetail\": \"court ruling\"}]}",
                Feature.OrderedField));
        DynamicObject gus = BLACKLIST.loadSingle(7_187_000_000_011L);
        DynamicObject removal = new HRBaseServiceHelper("hpfs_rmblacklist").loadSingle(7_187_000_000_021L);

        // The log's reason is the name of the removereason base data ("Cleared"), not the typed
        // rmreasonstr; rmreasondetail becomes the description.
        UTILS.saveBlackListLog("2", gus, removal);
        // The two persons differ in name and in reason detail, yet only the reason detail is
        // expected as a change, since both are system persons.
        UTILS.saveBlackListLog("3", gus, BLACKLIST.loadSingle(7_187_000_000_012L));

        DynamicObject[] logs = new HRBaseServiceHelper("hrpi_blacklistlog").loadDynamicObjectArray(new QFilter[]{
                new QFilter("personnumber", "=", "BLU001")});
        // Both logs are filed under BLU001, and the assertions take the removal log to come back
        // first.
        assertEquals(2, logs.length);
        assertEquals("Cleared", logs[0].getString("operationreason"));
        assertEquals("court ruling", logs[0].getString("description"));
        DynamicObjectCollection changes = logs[1].getDynamicObjectCollection("entryentity");
        assertEquals(1, changes.size(), "the name of a system person is not compared");
        assertEquals("Forged documents", changes.get(0).getString("updatebefore"));
        assertEquals("Forged papers", changes.get(0).getString("updateafter"));
    }

    /**
     * Builds one hrpi_blacklist row as JSON with issysperson true and the seeded addition reason.
     * The values are spliced in without escaping, so they must not contain double quotes.
     */
    private static String person(long id, String number, String name, String reasonDetail) {
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name + "\", \"issysperson\": true,"
                + " \"toreason\": 7187000000001, \"reasondetail\": \"" + reasonDetail + "\"}";
    }
}
