package kd.hrmp.hrpi.common.generic.enums;

/**
 * The operations of the generic person service.
 */
public enum PersonGenericOperateTypeEnums {

    /**
     * Validates the data and runs the rules without writing anything.
     */
    VALIDATE,

    /**
     * Validates and saves history data as new versions.
     */
    SAVEBATCH,

    /**
     * Validates and saves the data rows as they are, without versioning.
     */
    SAVEBATCHSTANDARD,

    /**
     * Validates and revises existing history versions in place.
     */
    REVISEVERSIONBATCH,

    /**
     * Deletes business objects with all their versions.
     */
    DELETEBATCH,

    /**
     * Discards business objects.
     */
    DISCARDBATCH
}
