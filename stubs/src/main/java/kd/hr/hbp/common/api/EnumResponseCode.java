/*
 * Stand-in for the platform: the result codes of HR service responses.
 */
package kd.hr.hbp.common.api;

/**
 * The result codes of HR service responses ({@link HrApiResponse} and the history-version
 * responses): "200" when the call succeeded, "500" when it did not.
 */
public enum EnumResponseCode {

    FAIL("500"),
    SUCCESS("200");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
