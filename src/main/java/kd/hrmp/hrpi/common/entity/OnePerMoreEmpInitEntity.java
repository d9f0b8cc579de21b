package kd.hrmp.hrpi.common.entity;

/**
 * Remembers, while a batch of quit employees is initialised, the person created for a person
 * number, so that later rows of the same person number reuse that person instead of creating it
 * again.
 */
public class OnePerMoreEmpInitEntity {

    private final String number;

    private final boolean personCreateFlag;

    private final long personId;

    /**
     * @param number the person number of the rows
     * @param personCreateFlag whether the person has been created in this batch
     * @param personId the id of the person
     */
    public OnePerMoreEmpInitEntity(String number, boolean personCreateFlag, long personId) {
        this.number = number;
        this.personCreateFlag = personCreateFlag;
        this.personId = personId;
    }

    /**
     * Whether the person has been created in this batch.
     */
    public boolean isPersonCreateFlag() {
        return personCreateFlag;
    }

    public long getPersonId() {
        return personId;
    }

    @Override
    public String toString() {
        return "OnePerMoreEmpInitEntity{number=" + number + ", personCreateFlag=" + personCreateFlag
                + ", personId=" + personId + "}";
    }
}
