/*
 * Stand-in for the platform: the result of parsing a telephone number.
 */
package kd.bos.i18n.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of parsing a telephone number: on success the number in its normal form
 * "+&lt;country calling code&gt;-&lt;national number&gt;" (e.g. "+86-13800000000") and the
 * countries or regions (ISO 3166 codes such as "CN") that use that calling code; on failure the
 * reason.
 */
public class TelephoneParseResult {

    private final boolean success;

    private final String errorMsg;

    private final String telephone;

    private final List<String> countryList;

    private TelephoneParseResult(boolean success, String errorMsg, String telephone, List<String> countryList) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.telephone = telephone;
        this.countryList = countryList;
    }

    /**
     * A successful parse of the number (in normal form) used in the given countries or regions.
     */
    public static TelephoneParseResult success(String telephone, List<String> countryList) {
        return new TelephoneParseResult(true, null, telephone,
                Collections.unmodifiableList(new ArrayList<>(countryList)));
    }

    /**
     * A failed parse, for the given reason.
     */
    public static TelephoneParseResult failure(String errorMsg) {
        return new TelephoneParseResult(false, errorMsg, null, Collections.emptyList());
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns why the parse failed, or null after a success.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns the number in normal form, e.g. "+86-13800000000", or null after a failure.
     */
    public String getTelephone() {
        return telephone;
    }

    /**
     * Returns the ISO codes of the countries or regions that use the number's calling code (e.g.
     * ["US", "CA"] for +1), empty after a failure.
     */
    public List<String> getCountryList() {
        return countryList;
    }

    @Override
    public String toString() {
        return success ? "TelephoneParseResult[" + telephone + " " + countryList + "]"
                : "TelephoneParseResult[failed: " + errorMsg + "]";
    }
}
