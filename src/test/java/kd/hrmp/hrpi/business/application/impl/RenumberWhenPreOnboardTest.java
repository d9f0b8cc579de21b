/*
 * Checks that renumbering a pre-onboarded person only builds rows. One hired person goes in with a
 * new number, which is the old number with "N" appended so that it differs and is easy to trace.
 * The returned map, from entity number to built rows, is then read entity by entity. Finally the
 * stored employee is checked to confirm it still has its old number.
 */
package kd.hrmp.hrpi.business.application.impl;

import static kd.hrmp.hrpi.business.Hires.ORG_RD;
import static kd.hrmp.hrpi.business.Hires.POS_RD_ENGINEER;
import static kd.hrmp.hrpi.business.Hires.currentOne;
import static kd.hrmp.hrpi.business.Hires.hired;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hrpi.business.Hires;
import kd.hrmp.hrpi.business.Hires.Hire;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;

/**
 * The record builder that gives a pre-onboarded person a new employee number builds new
 * rows of the person's records with the number replaced, and saves nothing itself.
 */
class RenumberWhenPreOnboardTest {

    @Test
    void buildsThePersonsRecordsUnderTheNewNumber() {
        Hire cal = hired("Cal Renumber", "2023-01-01", ORG_RD, POS_RD_ENGINEER);
        String newNumber = cal.number + "N";

        // The service takes the set of person ids and a map from person id to new number; here
        // both hold the same single person.
        Map<String, DynamicObjectCollection> rows = HRPIServiceFactory.applyService.updateEmpNumberWhenPreOnboard(
                Collections.singleton(cal.person), Collections.singletonMap(cal.person, newNumber));

        assertEquals(newNumber, only(rows, "hrpi_person").getString("number"));
        assertEquals(newNumber, only(rows, "hrpi_employee").getString("empnumber"));
        DynamicObject empEntRel = only(rows, "hrpi_empentrel");
        assertEquals(newNumber, empEntRel.getString("empnumber"));
        // Assignment-level records take the new number with "-1" appended. For example, a new
        // number ABCN gives ABCN-1 for the labour relation, the assignment and the position
        // relation.
        assertEquals(newNumber + "-1", empEntRel.getString("number"));
        assertEquals(newNumber + "-1", only(rows, "hrpi_depemp").getString("number"));
        assertEquals(newNumber + "-1", only(rows, "hrpi_empposorgrel").getString("number"));
        DynamicObject file = only(rows, "hspm_ermanfile");
        assertEquals(newNumber, file.getString("number"));
        // The built file row carries an id other than the stored file's, so it is a new row rather
        // than the stored one.
        assertNotEquals(currentOne("hspm_ermanfile", "id", "depemp", cal.depemp).getLong("id"), file.getLong("id"));
        // Nothing was saved: the stored employee still carries the old number.
        assertEquals(cal.number, currentOne("hrpi_employee", "empnumber", "id", cal.employee).getString("empnumber"));
    }

    /**
     * Fails with the entity number as message unless exactly one row was built for that entity,
     * then returns that row; a missing entity key makes rows.get return null, so the size call
     * throws.
     */
    private static DynamicObject only(Map<String, DynamicObjectCollection> rows, String entityNumber) {
        assertEquals(1, rows.get(entityNumber).size(), entityNumber);
        return rows.get(entityNumber).get(0);
    }
}
