/*
 * Stand-in for the platform: the kinds of anonymisation rule of the privacy settings.
 */
package kd.hr.hbp.common.enums;

/**
 * The kinds of anonymisation rule, by the value of a rule's "anonymoustype" field.
 * {@link #CUSTOM} marks a rule whose anonymisation is done by its own implementation rather than
 * by the common processing.
 */
public enum AnonymousTypeEnum {

    CUSTOM("custom");

    private final String name;

    AnonymousTypeEnum(String name) {
        this.name = name;
    }

    /**
     * The value stored in a rule's "anonymoustype" field.
     */
    public String getName() {
        return name;
    }
}
