package kd.hrmp.hrpi.common.generic.enums;

/**
 * How the related data that the rules collected is merged into the data of a save before it is
 * written.
 */
public enum PersonGenericMergeRelateDataTypeEnums {

    /**
     * Values for rows that are part of the save: merged into those rows, matched by id.
     */
    CONTEXT,

    /**
     * Values for stored rows: the rows are loaded, the values merged in, and the rows added to the
     * save.
     */
    UPDATEDB,

    /**
     * Ids of rows that are part of the save but must not be written: removed from the save.
     */
    CONTEXTREMOVE
}
