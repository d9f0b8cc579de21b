package kd.hrmp.hrpi.common.enums;

/**
 * The relations through which a workflow finds the persons related to the persons it starts from.
 */
public enum RelationType {

    /**
     * The main charge person of an organisation.
     */
    LEADER("adminorg"),

    /**
     * The charge person of the organisation above an organisation.
     */
    SUPERIOR_LEADER("adminorg"),

    /**
     * The direct superior of a person.
     */
    SUPERIOR("person"),

    /**
     * The superior of the direct superior of a person.
     */
    INDIRECT_SUPERIOR("person");

    private final String type;

    RelationType(String type) {
        this.type = type;
    }

    /**
     * The key under which the workflow parameters carry what the relation starts from: the
     * organisation for the leader relations, the person for the superior relations.
     */
    public String getType() {
        return type;
    }
}
