/*
 * Stand-in for the platform: the kinds of answer of a licence check.
 */
package kd.hr.hbp.bussiness.cert;

/**
 * The kinds of answer of a licence check, by the "infoType" value the check returns.
 * {@link #FORBIDDEN} means the licence does not cover the count asked for, so the work must not go
 * ahead.
 */
public enum HRCertPromptInfoTypeEnum {

    FORBIDDEN("forbidden");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    /**
     * The "infoType" value of this answer.
     */
    public String getName() {
        return name;
    }
}
