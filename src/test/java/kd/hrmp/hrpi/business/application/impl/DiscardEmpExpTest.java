/*
 * Checks the service that discards assignments made by the add-employee service. Hires are created
 * through Hires.hired, two of their depemp ids are discarded in one call, and the datastatus of
 * the depemp row and of each dependent row is then read. A third hire and the employee row show
 * what stays untouched. A second test covers the messages for bad input.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.Hires.ORG_HR;
import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_HR;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.currentOne;
import static kd.hrmp.hrpi.business.Hires.hired;
import static kd.hrmp.hrpi.business.Hires.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.application.IApplyApplication;

/**
 * Discarding employment experiences discards the assignments (depemp) that the
 * add-employee service made and every record that refers to them.
 */
class DiscardEmpExpTest {

    @Test
    void discardsTheAssignmentsAndTheirRecords() {
        Hire zoe = hired("Zoe Void", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        Hire abe = hired("Abe Void", "2023-01-01", ORG_HR, POS_HR);
        Hire kept = hired("Bea Kept", "2023-01-01", ORG_HR, POS_HR);

        // The input is a map whose "depEmpIds" entry is a list of depemp ids.
        Map<String, Object> result = IApplyApplication.getInstance()
                .discardEmpExp(map("depEmpIds", Arrays.asList(zoe.depemp, abe.depemp)));

        assertEquals(Boolean.TRUE, result.get("success"), result::toString);
        for (Hire hire : Arrays.asList(zoe, abe)) {
            // A datastatus of "-2" marks a discarded row; the untouched rows below keep "1".
            assertEquals("-2", currentOne("hrpi_depemp", "datastatus", "id", hire.depemp).getString("datastatus"));
            // Each of these entities holds one current row per assignment, keyed by depemp, and
            // each must be discarded with it.
            for (String entity : Arrays.asList("hrpi_empposorgrel", "hspm_ermanfile", "hrpi_personrolerel")) {
                assertEquals("-2", currentOne(entity, "datastatus", "depemp", hire.depemp).getString("datastatus"),
                        entity);
            }
        }
        assertEquals("1", currentOne("hrpi_depemp", "datastatus", "id", kept.depemp).getString("datastatus"));
        // Discarding an assignment leaves the employee record that it belongs to active.
        assertEquals("1", currentOne("hrpi_employee", "datastatus", "id", zoe.employee).getString("datastatus"));
    }

    @Test
    void refusesMissingWrongOrUnknownIds() {
        IApplyApplication application = IApplyApplication.getInstance();

        // The three calls show three refusals: a missing key, a value that is not a list, and an
        // id that matches no assignment.
        assertEquals("入参“depEmpIds”为空。", application.discardEmpExp(map()).get("message"));
        assertEquals("参数类型错误，请检查。", application.discardEmpExp(map("depEmpIds", "1")).get("message"));
        assertEquals("没有可废弃的组织人ID。", application.discardEmpExp(
                map("depEmpIds", Collections.singletonList(1L))).get("message"));
    }
}
