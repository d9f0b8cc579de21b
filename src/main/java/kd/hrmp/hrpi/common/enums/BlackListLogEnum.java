package kd.hrmp.hrpi.common.enums;

/**
 * The operations recorded in the blacklist log (hrpi_blacklistlog.operation).
 */
public enum BlackListLogEnum {

    /**
     * A person was added to the blacklist.
     */
    ADD("1"),

    /**
     * A person was removed from the blacklist.
     */
    REMOVE("2"),

    /**
     * A blacklist entry was modified; the log carries one entry row per changed field.
     */
    UPDATE("3");

    private final String value;

    BlackListLogEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in the log's operation field.
     */
    public String getValue() {
        return value;
    }
}
