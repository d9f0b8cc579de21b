package kd.hrmp.hrpi.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Groups of entities that the person module builds, loads, saves or discards together.
 * <p>
 * The order of each list is the order in which the entities are handled.
 */
public interface HRPIPageConstants {

    /**
     * The person entities: the person and its non-time-sequence properties, time-sequence
     * properties, contact and region.
     */
    List<String> PERSONENTITYS = Collections.unmodifiableList(Arrays.asList(
            "hrpi_person", "hrpi_pernontsprop", "hrpi_pertsprop", "hrpi_percontact", "hrpi_perregion"));

    /**
     * The entities built for a new employee: the employee and its employment relation.
     */
    List<String> EMPLOYEEENTITYS = Collections.unmodifiableList(Arrays.asList(
            "hrpi_employee", "hrpi_empentrel"));

    /**
     * The entities updated, as new versions, when an employee changes: every employee has one row
     * of each.
     */
    List<String> EMPLOYEEUPENTITYS = Collections.unmodifiableList(Arrays.asList(
            "hrpi_employee", "hrpi_empentrel"));

    /**
     * The entities of a company employment: the company employment and its managing scope.
     */
    List<String> CMPENTITYS = Collections.unmodifiableList(Arrays.asList(
            "hrpi_cmpemp", "hrpi_managingscope"));

    /**
     * The entities of an assignment, built and updated together. The employee-position relation
     * comes before the employee file, which refers to it.
     */
    List<String> DEPEMPENTITYS = Collections.unmodifiableList(Arrays.asList(
            "hrpi_depemp", "hrpi_empposorgrel", "hrpi_personrolerel", "hspm_ermanfile"));

    /**
     * The entities discarded with an assignment: the assignment and every entity that refers to it
     * through its depemp field.
     */
    List<String> DISCARD_DEPEMPENTITYS = Collections.unmodifiableList(Arrays.asList(
            "hrpi_depemp", "hrpi_empposorgrel", "hrpi_emporgrelall", "hspm_ermanfile", "hrpi_personrolerel"));
}
