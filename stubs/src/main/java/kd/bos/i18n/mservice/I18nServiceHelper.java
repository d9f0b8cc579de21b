/*
 * Stand-in for the platform: parses telephone numbers and checks them against country number plans.
 */
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.lang.Lang;

/**
 * Telephone numbers. A number is written "+&lt;country calling code&gt;-&lt;national number&gt;",
 * e.g. "+86-13800000000"; the "+" may be left out ("86-13800000000"), the hyphen after a calling
 * code may be left out when the "+" is there ("+8613800000000"), and a number without a calling
 * code ("13800000000", "010-12345678") is a national number of the country of the current
 * language (CN for zh_CN). Hyphens and spaces inside the national number are ignored.
 * <p>
 * {@link #parseTelephone(String)} finds the calling code and the countries or regions that use it;
 * {@link #verifyTelephoneNumberFormat(Object, String[])} checks the national number against the
 * number plan of those countries. The stand-in knows the calling codes and number plans listed in
 * {@link #REGIONS}; a calling code outside it is reported as unknown.
 */
public class I18nServiceHelper {

    /** The longest country calling code has three digits (E.164). */
    private static final int MAX_CALLING_CODE_LENGTH = 3;

    /** A full international number has at most fifteen digits (E.164). */
    private static final int MAX_NUMBER_DIGITS = 15;

    private static final Pattern ALLOWED_CHARS = Pattern.compile("\\+?[0-9][0-9 \\-]*");

    /**
     * The known countries and regions: ISO code, calling code, whether a national trunk prefix "0"
     * may precede the number, and the pattern of the national significant number (digits only).
     */
    private static final Region[] REGIONS = {
        new Region("CN", "86", true, "1[3-9]\\d{9}|(?:10|2\\d|[3-9]\\d{2})\\d{7,8}"),
        new Region("HK", "852", false, "[2-9]\\d{7}"),
        new Region("MO", "853", false, "[2-8]\\d{7}"),
        new Region("TW", "886", true, "9\\d{8}|[2-8]\\d{7,8}"),
        new Region("US", "1", false, "[2-9]\\d{2}[2-9]\\d{6}"),
        new Region("CA", "1", false, "[2-9]\\d{2}[2-9]\\d{6}"),
        new Region("GB", "44", true, "[1-9]\\d{8,9}"),
        new Region("JP", "81", true, "[1-9]\\d{8,9}"),
        new Region("KR", "82", true, "[1-9]\\d{7,9}"),
        new Region("SG", "65", false, "[3689]\\d{7}"),
        new Region("MY", "60", true, "[1-9]\\d{7,9}"),
        new Region("TH", "66", true, "[2-9]\\d{7,8}"),
        new Region("VN", "84", true, "[1-9]\\d{7,9}"),
        new Region("PH", "63", true, "[2-9]\\d{7,9}"),
        new Region("ID", "62", true, "[2-9]\\d{7,11}"),
        new Region("IN", "91", true, "[1-9]\\d{9}"),
        new Region("AU", "61", true, "[2-478]\\d{8}"),
        new Region("NZ", "64", true, "[2-9]\\d{7,9}"),
        new Region("RU", "7", false, "[3-9]\\d{9}"),
        new Region("KZ", "7", false, "[67]\\d{9}"),
        new Region("DE", "49", true, "[1-9]\\d{5,13}"),
        new Region("FR", "33", true, "[1-9]\\d{8}"),
        new Region("IT", "39", false, "\\d{6,11}"),
        new Region("ES", "34", false, "[5-9]\\d{8}"),
        new Region("NL", "31", true, "[1-9]\\d{8}"),
        new Region("CH", "41", true, "[1-9]\\d{8}"),
        new Region("BR", "55", true, "[1-9]\\d{9,10}"),
        new Region("MX", "52", false, "[1-9]\\d{9}"),
        new Region("AE", "971", true, "[1-9]\\d{7,8}"),
        new Region("SA", "966", true, "[1-9]\\d{7,8}"),
        new Region("ZA", "27", true, "[1-9]\\d{8}"),
    };

    /** Regions by calling code, in table order. */
    private static final Map<String, List<Region>> REGIONS_BY_CALLING_CODE = new LinkedHashMap<>();

    /** Regions by ISO code. */
    private static final Map<String, Region> REGIONS_BY_ISO = new HashMap<>();

    static {
        for (Region region : REGIONS) {
            REGIONS_BY_CALLING_CODE.computeIfAbsent(region.callingCode, code -> new ArrayList<>()).add(region);
            REGIONS_BY_ISO.put(region.iso, region);
        }
    }

    private I18nServiceHelper() {
    }

    /**
     * Parses a telephone number into its normal form "+&lt;calling code&gt;-&lt;national
     * number&gt;" (digits only, without the national trunk prefix "0" of countries that use one)
     * and the countries or regions of its calling code. Fails when the number is
     * blank, holds other characters than digits, spaces, hyphens and a leading "+", names an
     * unknown calling code, or has no or too many digits.
     */
    public static TelephoneParseResult parseTelephone(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return TelephoneParseResult.failure("号码不能为空。");
        }
        String text = phone.trim();
        if (!ALLOWED_CHARS.matcher(text).matches()) {
            return TelephoneParseResult.failure(String.format("号码“%s”只能包含数字、空格、“-”和开头的“+”。", text));
        }
        String callingCode;
        String nationalPart;
        if (text.startsWith("+")) {
            String body = text.substring(1).trim();
            int hyphen = body.indexOf('-');
            if (hyphen > 0) {
                callingCode = body.substring(0, hyphen).trim();
                nationalPart = body.substring(hyphen + 1);
            } else {
                String digits = digitsOf(body);
                callingCode = findCallingCodePrefix(digits);
                if (callingCode == null) {
                    return TelephoneParseResult.failure(String.format("无法识别号码“%s”的国家/地区代码。", text));
                }
                nationalPart = digits.substring(callingCode.length());
            }
            if (!REGIONS_BY_CALLING_CODE.containsKey(callingCode)) {
                return TelephoneParseResult.failure(String.format("无法识别国家/地区代码“%s”。", callingCode));
            }
        } else {
            int hyphen = text.indexOf('-');
            String firstPart = hyphen > 0 ? text.substring(0, hyphen).trim() : null;
            if (firstPart != null && REGIONS_BY_CALLING_CODE.containsKey(firstPart)) {
                callingCode = firstPart;
                nationalPart = text.substring(hyphen + 1);
            } else {
                callingCode = defaultRegion().callingCode;
                nationalPart = text;
            }
        }
        String nationalNumber = digitsOf(nationalPart);
        if (nationalNumber.isEmpty()) {
            return TelephoneParseResult.failure(String.format("号码“%s”缺少号码部分。", text));
        }
        if (callingCode.length() + nationalNumber.length() > MAX_NUMBER_DIGITS) {
            return TelephoneParseResult.failure(String.format("号码“%s”位数过多。", text));
        }
        List<String> countries = new ArrayList<>();
        boolean trunkZero = true;
        for (Region region : REGIONS_BY_CALLING_CODE.get(callingCode)) {
            countries.add(region.iso);
            trunkZero &= region.trunkZero;
        }
        if (trunkZero && nationalNumber.length() > 1 && nationalNumber.charAt(0) == '0') {
            // The trunk prefix is dialled only inside the country: "010-12345678" is +86-1012345678.
            nationalNumber = nationalNumber.substring(1);
        }
        return TelephoneParseResult.success("+" + callingCode + "-" + nationalNumber, countries);
    }

    /**
     * Checks a parsed number (the normal form from {@link TelephoneParseResult#getTelephone()})
     * against the number plans of the given countries or regions. The result holds "code": "true"
     * when the number fits the plan of at least one of them, else "false", and "message" saying
     * why not. It is empty when the telephone is not a number in normal form.
     */
    public static Map<String, String> verifyTelephoneNumberFormat(Object telephone, String[] countries) {
        if (telephone == null) {
            return Collections.emptyMap();
        }
        String text = telephone.toString();
        int hyphen = text.indexOf('-');
        if (!text.startsWith("+") || hyphen < 2) {
            return Collections.emptyMap();
        }
        String callingCode = text.substring(1, hyphen);
        String nationalNumber = text.substring(hyphen + 1);
        if (!isDigits(callingCode) || !isDigits(nationalNumber)) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>(4);
        if (countries == null || countries.length == 0) {
            result.put("code", Boolean.FALSE.toString());
            result.put("message", String.format("号码“%s”没有可校验的国家/地区。", text));
            return result;
        }
        List<String> checked = new ArrayList<>();
        for (String country : countries) {
            Region region = country == null ? null : REGIONS_BY_ISO.get(country.trim().toUpperCase(Locale.ROOT));
            if (region == null || !region.callingCode.equals(callingCode)) {
                continue;
            }
            checked.add(region.iso);
            if (region.accepts(nationalNumber)) {
                result.put("code", Boolean.TRUE.toString());
                result.put("message", "");
                return result;
            }
        }
        result.put("code", Boolean.FALSE.toString());
        if (checked.isEmpty()) {
            result.put("message", String.format("号码“%s”的国家/地区代码与国家/地区%s不符。", text,
                    String.join("、", countries)));
        } else {
            result.put("message", String.format("号码“%s”不符合国家/地区%s的号码格式。", text,
                    String.join("、", checked)));
        }
        return result;
    }

    /**
     * The country of the current language (CN for zh_CN, US for en_US), or CN when the stand-in
     * does not know it.
     */
    private static Region defaultRegion() {
        String tag = Lang.get().getLangTag();
        int dash = tag.indexOf('-');
        Region region = dash < 0 ? null : REGIONS_BY_ISO.get(tag.substring(dash + 1).toUpperCase(Locale.ROOT));
        return region == null ? REGIONS_BY_ISO.get("CN") : region;
    }

    /**
     * Finds the known calling code the digits start with; calling codes are prefix-free, so at
     * most one matches.
     */
    private static String findCallingCodePrefix(String digits) {
        for (int length = 1; length <= MAX_CALLING_CODE_LENGTH && length < digits.length(); length++) {
            String prefix = digits.substring(0, length);
            if (REGIONS_BY_CALLING_CODE.containsKey(prefix)) {
                return prefix;
            }
        }
        return null;
    }

    private static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    private static boolean isDigits(String text) {
        return !text.isEmpty() && digitsOf(text).length() == text.length();
    }

    /**
     * The number plan of one country or region.
     */
    private static final class Region {

        private final String iso;

        private final String callingCode;

        private final boolean trunkZero;

        private final Pattern nationalNumber;

        Region(String iso, String callingCode, boolean trunkZero, String nationalNumberPattern) {
            this.iso = iso;
            this.callingCode = callingCode;
            this.trunkZero = trunkZero;
            this.nationalNumber = Pattern.compile(nationalNumberPattern);
        }

        /**
         * Tells whether the digits are a national number of this plan, allowing a leading trunk
         * prefix "0" where the country uses one.
         */
        boolean accepts(String digits) {
            if (nationalNumber.matcher(digits).matches()) {
                return true;
            }
            return trunkZero && digits.length() > 1 && digits.charAt(0) == '0'
                    && nationalNumber.matcher(digits.substring(1)).matches();
        }
    }
}
