/*
 * Exercises saveEmpentrels on employees hired through the Hires helpers. Each item, keyed by
 * "employee" and "number", changes the labour relation status or the probation flag. The test then
 * reads back the employee, labour relation, non-employment relation and file rows. Setting status
 * LEFT with an end date makes the service open records that start on the following day, so an end
 * of 2024-06-30 gives a start of 2024-07-01. Errors are keyed by employee number.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.Hires.LEFT;
import static kd.hrmp.hrpi.business.Hires.ON_THE_JOB;
import static kd.hrmp.hrpi.business.Hires.ORG_HR;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_HR;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.current;
import static kd.hrmp.hrpi.business.Hires.currentOne;
import static kd.hrmp.hrpi.business.Hires.errors;
import static kd.hrmp.hrpi.business.Hires.hired;
import static kd.hrmp.hrpi.business.Hires.list;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.TestData;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Saving labour relations changes the employees that the add-employee service made; a
 * leaver gets the non-employment relation and the leaving file that follow the last day.
 */
class SaveEmpentrelsTest {

    @Test
    void endsALeaversEmploymentWithItsLeavingRecords() {
        Hire pia = hired("Pia Quit", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire rob = hired("Rob Trial", "2023-01-01", ORG_HR, POS_HR);

        // One leaver item carries both the end date and the last work date; the other item sets
        // only probation.
        Map<String, Object> result = IApplyApplication.getInstance().saveEmpentrels(list(
                map("employee", pia.employee, "number", pia.number, "laborrelstatus", LEFT,
                        "enddate", TestData.date("2024-06-30"), "lastworkdate", TestData.date("2024-06-30")),
                map("employee", rob.employee, "number", rob.number, "isprobation", Boolean.TRUE)));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        DynamicObject employee = currentOne("hrpi_employee", "laborrelstatus,enddate", "id", pia.employee);
        assertEquals(LEFT, employee.getLong("laborrelstatus"));
        assertEquals(TestData.date("2024-06-30"), employee.getDate("enddate"));
        DynamicObject empEntRel = currentOne("hrpi_empentrel", "labrelstatusprd,firststartdate,lastworkdate",
                "employee", pia.employee);
        assertEquals(1020L, empEntRel.getLong("labrelstatusprd"));
        // The first start date still holds the hire date after leaving.
        assertEquals(TestData.date("2023-01-01"), empEntRel.getDate("firststartdate"));
        assertEquals(TestData.date("2024-07-01"),
                currentOne("hrpi_empnonentrel", "startdate", "employee", pia.employee).getDate("startdate"));
        DynamicObject[] files = current("hspm_ermanfile", "startdate,filetype", "employee", pia.employee);
        assertEquals(2, files.length);
        // The employee now has two files, and the second starts the day after the end date.
        assertEquals(TestData.date("2024-07-01"), files[1].getDate("startdate"));
        // The assignment's position relation is still flagged as the latest record.
        assertTrue(currentOne("hrpi_empposorgrel", "islatestrecord", "depemp", pia.depemp).getBoolean("islatestrecord"));

        DynamicObject robRel = currentOne("hrpi_empentrel", "isprobation,laborrelstatus", "employee", rob.employee);
        assertTrue(robRel.getBoolean("isprobation"));
        assertEquals(ON_THE_JOB, robRel.getLong("laborrelstatus"));
        // Setting only probation keeps the status ON_THE_JOB and adds neither a non-employment
        // relation nor a file.
        assertEquals(0, current("hrpi_empnonentrel", "id", "employee", rob.employee).length);
        assertEquals(1, current("hspm_ermanfile", "id", "employee", rob.employee).length);
    }

    /**
     * A leaver item needs an end date, so one without it is refused, as is a number that matches
     * no employee; the employee's status stays unchanged.
     */
    @Test
    void refusesALeaverWithoutLastDayAndUnknownNumbers() {
        Hire sam = hired("Sam Stay", "2023-01-01", ORG_RD, POS_RD_ENGINEER);

        Map<String, Object> result = IApplyApplication.getInstance().saveEmpentrels(list(
                map("employee", sam.employee, "number", sam.number, "laborrelstatus", LEFT),
                map("employee", 1L, "number", "HIRE-NONE", "isprobation", Boolean.TRUE)));

        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(errors(result).get(sam.number).contains("用工结束日期“enddate”不能为空。"), result::toString);
        assertTrue(errors(result).get("HIRE-NONE").contains("工号不存在"), result::toString);
        assertEquals(ON_THE_JOB, currentOne("hrpi_employee", "laborrelstatus", "id", sam.employee)
                .getLong("laborrelstatus"));
    }
}
