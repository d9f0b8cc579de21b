package kd.hrmp.hrpi.common;

/**
 * Ids of preset base data and combo values that the person module writes or compares stored data
 * with.
 * <p>
 * Preset base data rows carry fixed ids (1010, 1020, ...) so that code and data agree on them.
 */
public interface HRPIValueConstants {

    /**
     * Labour relation status period (hbss_labrelstatusprd) "in service".
     */
    Long LABRELSTATUSPRD_ING = 1010L;

    /**
     * Labour relation status period (hbss_labrelstatusprd) "ended" (the employee has left).
     */
    Long LABRELSTATUSPRD_END = 1020L;

    /**
     * Labour relation status class (hbss_labrelstatuscls) "on the job", as a filter value.
     */
    String LABRELSTATUSCLS_ON = "1010";

    /**
     * Labour relation status class (hbss_labrelstatuscls) "left".
     */
    Long NUMBER_LABSTATUSCLS_LEFT_ID = 1040L;

    /**
     * Post category (hbss_postcategory) of full-time assignments.
     */
    Long POS_CATEGORY_FULL = 1010L;

    /**
     * Post category (hbss_postcategory) of part-time assignments.
     */
    Long POS_CATEGORY_PART = 1020L;

    /**
     * Post category (hbss_postcategory) of temporary posts elsewhere (expatriation).
     */
    Long POS_CATEGORY_EXPAT = 1030L;

    /**
     * Post category (hbss_postcategory) of secondments (rotation).
     */
    Long POS_CATEGORY_ROTATION = 1040L;

    /**
     * Action type (hbss_actiontype) of data brought in by initialisation.
     */
    String ACTION_TYPE_INIT = "1010";

    /**
     * Organisation team classification (hbss_otclassify) "internal", which is also the internal
     * report type of superior relations.
     */
    Long OTCLASSIFY_1010 = 1010L;

    /**
     * Employee group of HR-managed employees, the default of an assignment.
     */
    String HR_GROUP = "1010";

    /**
     * Dependency type "local" of an employee file.
     */
    String DEPCY_TYPE_LOCAL = "1";

    /**
     * Credential type (hbss_credentialstype) of the identity card.
     */
    Long CARD_TYPE = 1010L;

    /**
     * Business type "HR" for which the HR business unit of an administrative organisation is
     * looked up.
     */
    Long BUSINESS_HR = 1010L;

    /**
     * Business object type of the HR business unit lookup: the employee.
     */
    String BUS_OBJ_TYPE_EMP = "hrpi_employee";
}
