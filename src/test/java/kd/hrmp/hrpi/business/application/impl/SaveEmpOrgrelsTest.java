/*
 * Exercises saveEmpOrgrels on employees made by the add-employee path through the Hires helpers.
 * Each test hires people, builds item maps keyed by field name, calls the service, then reads the
 * current stored rows back. In each item "depemp" is the assignment id and "number" is the
 * employee number the service uses to find the employee. A depemp id that is already stored is
 * changed, while a freshly generated id with nothing stored under it becomes a new assignment. The
 * result carries a "success" flag and per-item errors, which the errors helper keys by depemp.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.Hires.ORG_HR;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.PART_TIME_POST;
import static kd.hrmp.hrpi.business.Hires.POS_HR;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.POS_RD_MANAGER;
import static kd.hrmp.hrpi.business.Hires.STD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.baseInfo;
import static kd.hrmp.hrpi.business.Hires.currentOne;
import static kd.hrmp.hrpi.business.Hires.empPosOrgRel;
import static kd.hrmp.hrpi.business.Hires.errors;
import static kd.hrmp.hrpi.business.Hires.hire;
import static kd.hrmp.hrpi.business.Hires.hired;
import static kd.hrmp.hrpi.business.Hires.item;
import static kd.hrmp.hrpi.business.Hires.list;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Saving assignments changes a stored assignment (depemp) and adds new ones to the
 * employees that the add-employee service made, found by their employee numbers.
 */
class SaveEmpOrgrelsTest {

    @Test
    void changesAnAssignmentAndAddsAPartTimeOne() {
        Hire lea = hired("Lea Move", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire max = hired("Max Part", "2023-01-01", ORG_HR, POS_HR);
        // The id is generated but nothing is stored under it, so the service has to insert the
        // part-time assignment rather than update one.
        long partTime = ORM.create().genLongId("hrpi_depemp");

        // The first item changes the position of an existing primary assignment; the second adds a
        // non-primary part-time assignment to another employee, who is found only through the
        // number.
        Map<String, Object> result = IApplyApplication.getInstance().saveEmpOrgrels(list(
                map("depemp", lea.depemp, "number", lea.number, "startdate", TestData.date("2024-03-01"),
                        "adminorg", ORG_RD, "position", POS_RD_MANAGER, "isprimary", Boolean.TRUE),
                map("depemp", partTime, "number", max.number, "startdate", TestData.date("2024-04-01"),
                        "enddate", TestData.date("2999-12-31"), "adminorg", ORG_RD, "position", POS_RD_ENGINEER,
                        "isprimary", Boolean.FALSE, "postype", PART_TIME_POST)));

        // Passing result::toString makes the whole result map, with any item errors, the failure
        // message.
        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        assertEquals(POS_RD_MANAGER, currentOne("hrpi_depemp", "position", "id", lea.depemp).getLong("position"));
        // The position relation of the same assignment follows the change, so both tables are
        // checked.
        assertEquals(POS_RD_MANAGER, currentOne("hrpi_empposorgrel", "position", "depemp", lea.depemp)
                .getLong("position"));
        DynamicObject added = currentOne("hrpi_depemp", "person,employee,cmpemp,isprimary,startdate", "id", partTime);
        assertEquals(max.person, added.getLong("person"));
        assertEquals(max.employee, added.getLong("employee"));
        assertEquals(max.cmpemp, added.getLong("cmpemp"));
        // The Boolean.FALSE given for isprimary is stored as the string "0".
        assertEquals("0", added.getString("isprimary"));
        assertEquals(TestData.date("2024-04-01"), added.getDate("startdate"));
        // Adding an assignment also creates a file row for it under the employee's number.
        assertEquals(max.number, currentOne("hspm_ermanfile", "number", "depemp", partTime).getString("number"));
        // The second employee's existing primary assignment keeps its position.
        assertEquals(POS_HR, currentOne("hrpi_depemp", "position", "id", max.depemp).getLong("position"));
    }

    /**
     * With no end date in the item, the service has to pick the company employment that covers the
     * start date and give the assignment the open end date 2999-12-31.
     */
    @Test
    void givesAnOpenEndedAssignmentTheCompanyEmploymentThatCoversIt() {
        Hire una = hired("Una Open", "2023-01-01", ORG_HR, POS_HR);
        long partTime = ORM.create().genLongId("hrpi_depemp");

        Map<String, Object> result = IApplyApplication.getInstance().saveEmpOrgrels(list(
                map("depemp", partTime, "number", una.number, "startdate", TestData.date("2024-07-01"),
                        "adminorg", ORG_RD, "position", POS_RD_ENGINEER, "isprimary", Boolean.FALSE,
                        "postype", PART_TIME_POST)));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        DynamicObject added = currentOne("hrpi_depemp", "cmpemp,enddate", "id", partTime);
        assertEquals(una.cmpemp, added.getLong("cmpemp"));
        assertEquals(TestData.date("2999-12-31"), added.getDate("enddate"));
        // The position relation of the new assignment is written too, with the position from the
        // item.
        assertEquals(POS_RD_ENGINEER, currentOne("hrpi_empposorgrel", "position", "depemp", partTime)
                .getLong("position"));
    }

    @Test
    void movesAStandardPositionAssignmentOffItsDarkPosition() {
        Hire ray = hire("Ray Std");
        Map<String, Object> byStandardPosition = item(ray, "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        // Replacing "position" with "stdposition" in the hire item's position relation makes the
        // add-employee service create the assignment from a standard position.
        empPosOrgRel(byStandardPosition).remove("position");
        empPosOrgRel(byStandardPosition).put("stdposition", STD_ENGINEER);
        assertEquals(Boolean.TRUE, IApplyApplication.getInstance().addEmployee(list(byStandardPosition)).get("success"));
        DynamicObject assignment = currentOne("hrpi_depemp", "apositiontype,job", "id", ray.depemp);
        // The test expects position type "0" and the job that goes with the standard position.
        assertEquals("0", assignment.getString("apositiontype"));
        assertEquals(Hires.JOB_ENGINEER, assignment.getLong("job"));
        // Kept so that, after the move, the test can check this position was disabled and
        // replaced.
        long darkPosition = currentOne("hrpi_empposorgrel", "position", "depemp", ray.depemp).getLong("position");

        // The change names only a new adminorg and no position, so the service has to find or
        // build the position itself.
        Map<String, Object> result = IApplyApplication.getInstance().saveEmpOrgrels(list(map("depemp", ray.depemp,
                "number", ray.number, "startdate", TestData.date("2024-03-01"), "adminorg", ORG_HR)));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        HRBaseServiceHelper positions = new HRBaseServiceHelper("hbpm_positionhr");
        // An enable value of "0" shows the old dark position is now disabled.
        assertEquals("0", positions.queryOne("enable", darkPosition).getString("enable"));
        DynamicObject moved = currentOne("hrpi_empposorgrel", "adminorg,position", "depemp", ray.depemp);
        assertEquals(ORG_HR, moved.getLong("adminorg"));
        assertNotEquals(darkPosition, moved.getLong("position"));
        // The replacement position belongs to the new organisation, not the old one.
        assertEquals(ORG_HR, positions.queryOne("adminorg", moved.getLong("position")).getLong("adminorg"));
    }

    /**
     * One bad item does not stop the others: success is false, each failing item gets its own
     * error, and the valid item is still saved.
     */
    @Test
    void reportsItemsItCannotSaveAndSavesTheOthers() {
        Hire ned = hired("Ned Fine", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire ora = hire("Ora Scope");
        Map<String, Object> noPrimaryScope = item(ora, "2023-01-01", ORG_HR, POS_HR);
        // Turning isprimaryscope off in the hire is what makes the later part-time item for this
        // employee fail with an error naming cmpemp.
        baseInfo(noPrimaryScope).put("isprimaryscope", Boolean.FALSE);
        assertEquals(Boolean.TRUE, IApplyApplication.getInstance().addEmployee(list(noPrimaryScope)).get("success"));
        long withoutCompany = ORM.create().genLongId("hrpi_depemp");
        long future = ORM.create().genLongId("hrpi_depemp");

        // Four items are sent: a valid position change, a part-time assignment for the employee
        // hired without primary scope, one starting in 2999, and one with an unknown number and no
        // depemp.
        Map<String, Object> result = IApplyApplication.getInstance().saveEmpOrgrels(list(
                map("depemp", ned.depemp, "number", ned.number, "startdate", TestData.date("2024-03-01"),
                        "position", POS_RD_MANAGER),
                map("depemp", withoutCompany, "number", ora.number, "startdate", TestData.date("2024-04-01"),
                        "enddate", TestData.date("2999-12-31"), "adminorg", ORG_RD, "position", POS_RD_ENGINEER,
                        "isprimary", Boolean.FALSE, "postype", PART_TIME_POST),
                map("depemp", future, "number", ora.number, "startdate", TestData.date("2999-01-01"),
                        "adminorg", ORG_RD, "position", POS_RD_ENGINEER, "isprimary", Boolean.FALSE,
                        "postype", PART_TIME_POST),
                map("number", "HIRE-NONE", "startdate", TestData.date("2024-04-01"))));

        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Object, String> errors = errors(result, "depemp");
        // The item that has no depemp has its error under the null key.
        assertTrue(errors.get(null).contains("工号不存在"), errors::toString);
        assertTrue(errors.get(future).contains("任职开始日期不能使用未来日期。"), errors::toString);
        assertTrue(errors.get(withoutCompany).contains("cmpemp"), errors::toString);
        assertFalse(errors.containsKey(ned.depemp));
        assertEquals(POS_RD_MANAGER, currentOne("hrpi_depemp", "position", "id", ned.depemp).getLong("position"));
        // Rejected items leave nothing stored under their generated ids.
        assertEquals(0, Hires.current("hrpi_depemp", "id", "id", withoutCompany).length);
        assertEquals(0, Hires.current("hrpi_depemp", "id", "id", future).length);
    }
}
