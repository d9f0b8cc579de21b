package kd.hrmp.hrpi.common.enums;

/**
 * Where a change of a charge person comes from: the preset change sources (hbss_changesource).
 */
public enum ChangeSourceEnum {

    /**
     * The charge person follows from a position that leads the organisation.
     */
    POSITION_CHANGE(1010L),

    /**
     * The charge person follows from a change of an assignment (taking or leaving office).
     */
    OFFICE_CHANGE(1020L),

    /**
     * The charge person was entered by hand.
     */
    MANUAL_ENTRY(1040L);

    private final Long id;

    ChangeSourceEnum(Long id) {
        this.id = id;
    }

    /**
     * The id of the change source base data row.
     */
    public Long getId() {
        return id;
    }
}
