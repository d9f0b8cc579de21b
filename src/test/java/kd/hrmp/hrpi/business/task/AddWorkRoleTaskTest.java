/*
 * Runs AddWorkRoleTask once over assignments built to cover its cases, then checks the person role
 * relations it leaves behind. A work role for Research is saved, with a position that points at
 * it. Four assignments follow: two plain ones starting on different dates, one on a position id
 * that has no row, and one that already has a role relation. After the run, each plain assignment
 * holds one current relation copied from the role, the unknown position yields none, the held
 * assignment still has only its own, and the task's job and schedule are disabled.
 */
package kd.hrmp.hrpi.business.task;

import static kd.hrmp.hrpi.business.task.TaskRows.ORG_RD;
import static kd.hrmp.hrpi.business.task.TaskRows.enabled;
import static kd.hrmp.hrpi.business.task.TaskRows.rows;
import static kd.hrmp.hrpi.business.task.TaskRows.unique;
import static kd.hrmp.hrpi.business.task.TaskRows.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.TestData;

/**
 * Assignments saved without a work role relation get the work role of their position,
 * and the task switches its job and schedule off.
 */
class AddWorkRoleTaskTest {

    @Test
    void assignmentsWithoutARoleGetTheRoleOfTheirPositionAndTheTaskStops() {
        long role = version("hbpm_workroleshr", "number", unique("WR"), "name", "Head of research",
                "adminorg", ORG_RD, "mainpeoincharge", Boolean.TRUE, "enable", "1");
        long position = version("hbpm_positionhr", "number", unique("P"), "name", "Research lead",
                "adminorg", ORG_RD, "workrole", role, "isleader", "1");
        long ann = assignment(position, "2022-01-01");
        long bob = assignment(position, "2022-03-01");
        // A freshly generated id, so no saved position has it.
        long unknownPosition = assignment(ORM.create().genLongId("hbpm_positionhr"), "2022-01-01");
        long held = assignment(position, "2022-01-01");
        // Gives this assignment a relation before the run; the later count of one current relation
        // shows the task adds no second one.
        version("hrpi_personrolerel", "depemp", held, "role", role, "startdate", "2022-01-01");

        // The task runs with the current request context and an empty parameter map.
        new AddWorkRoleTask().execute(RequestContext.get(), new HashMap<>());

        for (long depemp : new long[]{ann, bob}) {
            DynamicObject[] relations = rows("hrpi_personrolerel", new QFilter("depemp", "=", depemp),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE));
            assertEquals(1, relations.length);
            assertEquals(role, relations[0].getLong("role_id"));
            assertEquals(ORG_RD, relations[0].getLong("adminorg_id"));
            assertTrue(relations[0].getBoolean("mainpeoincharge"));
            assertEquals("2", relations[0].getString("initstatus"));
            assertEquals("1", relations[0].getString("businessstatus"));
        }
        // The relation's start date follows the assignment's start date, 2022-03-01 for bob.
        assertEquals(TestData.date("2022-03-01"), rows("hrpi_personrolerel", new QFilter("depemp", "=", bob))[0]
                .getDate("startdate"));
        assertEquals(0, rows("hrpi_personrolerel", new QFilter("depemp", "=", unknownPosition)).length,
                "an assignment whose position is not found is left out");
        assertEquals(1, rows("hrpi_personrolerel", new QFilter("depemp", "=", held),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)).length);
        assertFalse(enabled("sch_job", "2XQ/TJMOURJY"));
        assertFalse(enabled("sch_schedule", "2XQ/PY/W/FPX"));
    }

    /**
     * A current assignment of a new depemp on the position, as an import before work roles saved
     * it; returns the depemp id.
     */
    private static long assignment(long position, String startDate) {
        // Only an id: no hrpi_depemp row is saved. The assignment alone refers to it, and the test
        // finds relations through it.
        long depemp = ORM.create().genLongId("hrpi_depemp");
        long person = version("hrpi_person", "number", unique("AW"), "name", "Role holder");
        long employee = version("hrpi_employee", "person", person, "empnumber", unique("AW"),
                "laborrelstatus", TaskRows.IN_SERVICE, "startdate", startDate, "businessstatus", "1");
        long cmpemp = version("hrpi_cmpemp", "person", person, "employee", employee, "company", TaskRows.COMPANY,
                "startdate", startDate, "businessstatus", "1");
        // The assignment is the only row tying the person, org and position to the depemp; no role
        // relation is saved for it.
        version("hrpi_empposorgrel", "person", person, "employee", employee, "cmpemp", cmpemp, "depemp", depemp,
                "adminorg", ORG_RD, "position", position, "apositiontype", "1", "isprimary", "1",
                "startdate", startDate, "enddate", "2999-12-31", "businessstatus", "1", "initbatch", 57L);
        return depemp;
    }
}
