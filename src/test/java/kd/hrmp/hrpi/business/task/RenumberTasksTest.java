/*
 * Runs two one-off upgrade tasks over rows saved through the TaskRows helpers and checks what they
 * store. Each test saves its rows, calls execute with the current RequestContext and an empty
 * parameter map, then reloads rows through HRBaseServiceHelper or TaskRows.current and versions.
 * Numbers come from unique, so rows left by earlier runs or other tests don't match them.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.current;
import static kd.hrmp.hrpi.business.task.TaskRows.enabled;
import static kd.hrmp.hrpi.business.task.TaskRows.plain;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static kd.hrmp.hrpi.business.task.TaskRows.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.TestData;

/**
 * Revise records take the number of their revise log, and employment relations
 * that still carry the placeholder number get one by the code rule.
 */
class RenumberTasksTest {

    @Test
    void reviseRecordsWithoutNumberTakeTheNumberOfTheirLogAndTheTaskStops() {
        // This record gets a log below, so it is the one expected to take a number.
        long logged = plain("hrpi_reviserecord", "createtime", TestData.date("2024-03-05"));
        // No log points at this record, so the task has nothing to copy and its number stays
        // empty.
        long unlogged = plain("hrpi_reviserecord", "createtime", TestData.date("2024-04-01"));
        // Already numbered, and its log below carries a different number; the kept "RV-KEPT" shows
        // an existing number is not overwritten.
        long numbered = plain("hrpi_reviserecord", "revisenumber", "RV-KEPT",
                "createtime", TestData.date("2023-01-01"));
        String number = unique("RV");
        plain("hrpi_reviselog", "reviserecord", logged, "revisedate", "2024-03-05", "revisenumber", number);
        plain("hrpi_reviselog", "reviserecord", numbered, "revisedate", "2024-03-05", "revisenumber", unique("RV"));

        new ReviseRecordUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        HRBaseServiceHelper records = new HRBaseServiceHelper("hrpi_reviserecord");
        DynamicObject record = records.loadSingle(logged);
        assertEquals(number, record.getString("revisenumber"));
        // The record's createtime and its log's revisedate are both this day, so this check can't
        // tell which of the two the task reads.
        assertEquals(TestData.date("2024-03-05"), record.getDate("recorddate"));
        assertEquals("", records.loadSingle(unlogged).getString("revisenumber"));
        assertEquals("RV-KEPT", records.loadSingle(numbered).getString("revisenumber"));
        // TaskRows.enabled answers true when no row exists, so this only passes if the job row is
        // stored and switched off.
        assertFalse(enabled("sch_job", "40KEQ5W1JS0U"));
        assertFalse(enabled("sch_schedule", "40KF1TQMR3V3"));
    }

    @Test
    void relationsInServiceWithThePlaceholderNumberAreNumberedByTheirEmployeeNumber() {
        String ann = unique("CR");
        String bob = unique("CR");
        // Business status "1" is in service; each relation starts with the placeholder
        // "FIXED_NUMBER".
        long annRelation = relation(ann, "1");
        long bobRelation = relation(bob, "1");
        // Status "2" with the same placeholder, so it shows that only relations in service are
        // renumbered.
        long ended = relation(unique("CR"), "2");

        new UpdateCodeRuleTask().execute(RequestContext.get(), new HashMap<>());

        // The new number is the employee number plus "-1", e.g. CR123 becomes CR123-1.
        assertEquals(ann + "-1", current("hrpi_empentrel", annRelation).getString("number"));
        // The earliest non-current version by start date is renumbered too, not only the current
        // row.
        assertEquals(ann + "-1", versions("hrpi_empentrel", annRelation).get(0).getString("number"));
        assertEquals(bob + "-1", current("hrpi_empentrel", bobRelation).getString("number"));
        assertEquals("FIXED_NUMBER", current("hrpi_empentrel", ended).getString("number"));
    }

    /**
     * Saved through the history engine, so the relation has both a current row and versions.
     */
    private static long relation(String empNumber, String businessStatus) {
        return version("hrpi_empentrel", "empnumber", empNumber, "number", "FIXED_NUMBER",
                "startdate", "2023-01-01", "businessstatus", businessStatus);
    }
}
