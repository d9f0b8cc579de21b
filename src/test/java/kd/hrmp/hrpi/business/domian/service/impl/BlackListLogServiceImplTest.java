/*
 * Calls saveBlackListLog with maps built by log() and change(), then reads hrpi_blacklistlog back
 * by person name. The name carries a fresh id, so each run sees only its own rows. One test writes
 * an addition ("1"), a removal ("2") and a modification ("3"), then checks number, person number,
 * creation time and entry rows. The other test sends operation "4" and a "3" without entryentity,
 * and expects both answers to fail and nothing to be stored.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * The black-list log (blackListLogService.saveBlackListLog): an addition, a removal and a
 * modification with one entry row per changed field; an unknown operation, or a modification
 * without its changed fields, is refused and logs nothing.
 */
class BlackListLogServiceImplTest {

    private static final HRBaseServiceHelper LOGS = new HRBaseServiceHelper("hrpi_blacklistlog");

    @Test
    void logsEachOperationOnTheBlackList() {
        // The generated id makes the name unique, and every later query filters on it.
        String person = "Lia List " + ORM.create().genLongId("hrpi_blacklistlog");
        Map<String, Object> modification = log("3", person);
        // Only the modification gets entryentity, one map per changed field; the other two
        // operations are sent without it.
        modification.put("entryentity", new ArrayList<>(Arrays.asList(
                change("toreason", "Fraud", "Misconduct"), change("reasondetail", "first", "second"))));

        List<Object> answers = Arrays.asList(
                HRPIServiceFactory.blackListLogService.saveBlackListLog(log("1", person)).get("success"),
                HRPIServiceFactory.blackListLogService.saveBlackListLog(log("2", person)).get("success"),
                HRPIServiceFactory.blackListLogService.saveBlackListLog(modification).get("success"));

        // All three operations must succeed before any stored row is looked at.
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE), answers);
        DynamicObject[] logs = LOGS.loadDynamicObjectArray(new QFilter[]{new QFilter("personname", "=", person)});
        assertEquals(3, logs.length);
        for (DynamicObject log : logs) {
            // The log number is generated as twenty digits, while personnumber and createtime come
            // back exactly as given.
            assertTrue(log.getString("number").matches("\\d{20}"), log.getString("number"));
            assertEquals("P-4711", log.getString("personnumber"));
            assertEquals(TestData.date("2024-05-06"), log.getDate("createtime"));
            DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
            // Only the modification has entry rows: two, in the order sent, and the second carries
            // operation "3" as its operationname.
            if ("3".equals(log.getString("operation"))) {
                assertEquals(2, entries.size());
                assertEquals("Misconduct", entries.get(0).getString("updateafter"));
                assertEquals("3", entries.get(1).getString("operationname"));
            } else {
                assertEquals(0, entries.size());
            }
        }
    }

    @Test
    void refusesAnUnknownOperationAndAModificationWithoutChanges() {
        String person = "Max List " + ORM.create().genLongId("hrpi_blacklistlog");

        // Operation "4" is outside the three known ones, and this "3" has no entryentity to
        // record.
        Map<String, Object> unknown = HRPIServiceFactory.blackListLogService.saveBlackListLog(log("4", person));
        Map<String, Object> noChanges = HRPIServiceFactory.blackListLogService.saveBlackListLog(log("3", person));

        assertEquals(Boolean.FALSE, unknown.get("success"));
        assertEquals(Boolean.FALSE, noChanges.get("success"));
        // Only the modification's refusal is checked for its ErrMsg text.
        assertEquals("saveBlackListLog is fail !!!", noChanges.get("ErrMsg"));
        // Neither refused call stored a log for this person.
        assertEquals(0, LOGS.loadDynamicObjectArray(new QFilter[]{new QFilter("personname", "=", person)}).length);
    }

    /**
     * The log fields as the black-list pages give them.
     */
    private static Map<String, Object> log(String operation, String person) {
        Map<String, Object> log = new HashMap<>();
        log.put("operation", operation);
        log.put("creator", 1L);
        log.put("createtime", TestData.date("2024-05-06"));
        log.put("personname", person);
        log.put("personnumber", "P-4711");
        log.put("empnumber", "E-4711");
        log.put("issysperson", Boolean.TRUE);
        log.put("source", "1");
        log.put("operationreason", "Fraud");
        log.put("description", "found in an audit");
        return log;
    }

    /**
     * One changed field as the pages send it: its name with the values before and after.
     */
    private static Map<String, Object> change(String field, String before, String after) {
        Map<String, Object> change = new HashMap<>();
        change.put("fieldname", field);
        change.put("updatebefore", before);
        change.put("updateafter", after);
        return change;
    }
}
