package kd.hrmp.hrpi.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;

/**
 * The table of redundant fields that the generic person service keeps in step: when a source
 * entity is saved, its values are copied to the related rows of the redundancy entities, and when
 * a redundancy entity is saved, it can fetch the values from its source entities.
 * <p>
 * Relations that only apply to some rows (the company of primary assignments, the fields of left
 * employment relations, the assignment number, the head photo...) are kept by the rule services
 * of their entities instead.
 */
public final class PersonGenericRedundancyUtil {

    private static final String PERSON = "hrpi_person";

    private static final String PERNONTSPROP = "hrpi_pernontsprop";

    private static final String EMPENTREL = "hrpi_empentrel";

    private static final String EMPPOSORGREL = "hrpi_empposorgrel";

    private static final String EMPORGRELALL = "hrpi_emporgrelall";

    private static final String ERMANFILE = "hspm_ermanfile";

    private static final List<PersonGenericRedundancyRelate> REDUNDANCY_RELATES = Collections.unmodifiableList(Arrays.asList(
            // The person number is the employee number of the person's latest employment.
            new PersonGenericRedundancyRelate(EMPENTREL, "person", "empnumber", PERSON, "id", "number"),
            // The person name is kept with the non-time-sequence properties.
            new PersonGenericRedundancyRelate(PERNONTSPROP, "person", "name", PERSON, "id", "name"),
            // An employee file carries the employee number and the person name.
            new PersonGenericRedundancyRelate(EMPENTREL, "employee", "empnumber", ERMANFILE, "employee", "number"),
            new PersonGenericRedundancyRelate(PERNONTSPROP, "person", "name", ERMANFILE, "person", "name"),
            // The all-records view of an assignment shows the names of its organisation data.
            new PersonGenericRedundancyRelate(EMPPOSORGREL, "depemp", "adminorg", EMPORGRELALL, "depemp", "adminorg"),
            new PersonGenericRedundancyRelate(EMPPOSORGREL, "depemp", "company", EMPORGRELALL, "depemp", "company"),
            new PersonGenericRedundancyRelate(EMPPOSORGREL, "depemp", "position", EMPORGRELALL, "depemp", "position"),
            new PersonGenericRedundancyRelate(EMPPOSORGREL, "depemp", "stdposition", EMPORGRELALL, "depemp", "stdposition"),
            new PersonGenericRedundancyRelate(EMPPOSORGREL, "depemp", "postype", EMPORGRELALL, "depemp", "postype"),
            new PersonGenericRedundancyRelate(EMPPOSORGREL, "depemp", "variationtype", EMPORGRELALL, "depemp", "variationtype")));

    private PersonGenericRedundancyUtil() {
    }

    /**
     * The redundant fields that the entity holds, copied from its source entities.
     */
    public static List<PersonGenericRedundancyRelate> getRedundancyRelateMap(String redundancyEntityNumber) {
        return REDUNDANCY_RELATES.stream()
                .filter(relate -> relate.getRedundancyEntityNumber().equals(redundancyEntityNumber))
                .collect(Collectors.toList());
    }

    /**
     * The redundant fields whose values the entity owns, copied to other entities.
     */
    public static List<PersonGenericRedundancyRelate> getSourceRedundancyRelateMap(String sourceEntityNumber) {
        return REDUNDANCY_RELATES.stream()
                .filter(relate -> relate.getSourceEntityNumber().equals(sourceEntityNumber))
                .collect(Collectors.toList());
    }
}
