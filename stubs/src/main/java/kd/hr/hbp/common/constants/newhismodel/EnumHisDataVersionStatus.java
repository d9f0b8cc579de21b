/*
 * Stand-in for the platform: the data status values of history versions.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * The values of a history version's "datastatus" field that the module asks for by name.
 * {@link #EFFECTING} is "1", the version in effect; the module's own filters also use "0" (not yet
 * in effect) and "2" (no longer in effect).
 */
public enum EnumHisDataVersionStatus {

    EFFECTING("1");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    /**
     * The value stored in "datastatus".
     */
    public String getStatus() {
        return status;
    }
}
