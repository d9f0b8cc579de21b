/*
 * Stand-in for the platform: the bos service IIdentityService (checks the number of an identity
 * card).
 */
package kd.bos.mservice;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The kind of card is named by its number, e.g. "CN01" for the resident identity card of the
 * Chinese mainland; without one, it is the resident identity card ("01") of the country
 * (bd_country) given. Cards of kind CN01 have 18 characters: the region (6 digits, not starting
 * with 0), the date of birth (yyyyMMdd, a real day not after today), a sequence (3 digits) and a
 * check character computed over the first 17 (ISO 7064 MOD 11-2, "X" for 10); the older form has
 * 15 digits with the date of birth as yyMMdd in the 1900s and no check character.
 */
public class IdentityService {

    private static final String MAINLAND_CARD = "CN01";

    private static final String RESIDENT_CARD = "01";

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String CHECK_CHARACTERS = "10X98765432";

    private static final Pattern LONG_FORM = Pattern.compile("[1-9]\\d{16}[0-9X]");

    private static final Pattern SHORT_FORM = Pattern.compile("[1-9]\\d{14}");

    /**
     * Whether the number is a valid number of the kind of card: "isSuccess" (a Boolean) and, when
     * it is not, the reason under "message".
     *
     * @param countryId the country of the card, used when no kind is named
     * @param cardKindNumber the kind of card, e.g. "CN01"
     * @param identityNo the card's number
     */
    public Map<String, Object> validIdentityCardNo(Long countryId, String cardKindNumber, String identityNo) {
        String kind = cardKindNumber == null || cardKindNumber.trim().isEmpty() ? kindOfCountry(countryId)
                : cardKindNumber.trim();
        String error;
        if (kind == null) {
            error = "The kind of identity card is missing.";
        } else if (!MAINLAND_CARD.equalsIgnoreCase(kind)) {
            error = String.format("Identity cards of kind %s can't be checked.", kind);
        } else {
            error = checkMainlandCard(identityNo == null ? "" : identityNo.trim().toUpperCase());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isSuccess", error == null);
        result.put("message", error == null ? "" : error);
        return result;
    }

    private static String kindOfCountry(Long countryId) {
        if (countryId == null || !EntityMetadataCache.exists("bd_country")) {
            return null;
        }
        DynamicObject country = new HRBaseServiceHelper("bd_country").queryOriginalOne("number",
                new QFilter[]{new QFilter("id", "=", countryId)});
        return country == null ? null : country.getString("number") + RESIDENT_CARD;
    }

    private static String checkMainlandCard(String number) {
        if (LONG_FORM.matcher(number).matches()) {
            if (!isBirthDate(number.substring(6, 14))) {
                return "The date of birth in the identity card number is not a valid date.";
            }
            int sum = 0;
            for (int i = 0; i < WEIGHTS.length; i++) {
                sum += (number.charAt(i) - '0') * WEIGHTS[i];
            }
            if (CHECK_CHARACTERS.charAt(sum % 11) != number.charAt(17)) {
                return "The check character of the identity card number is wrong.";
            }
            return null;
        }
        if (SHORT_FORM.matcher(number).matches()) {
            return isBirthDate("19" + number.substring(6, 12)) ? null
                    : "The date of birth in the identity card number is not a valid date.";
        }
        return "An identity card number has 18 characters (17 digits and a digit or X) or 15 digits.";
    }

    private static boolean isBirthDate(String yyyyMMdd) {
        try {
            LocalDate birth = LocalDate.of(Integer.parseInt(yyyyMMdd.substring(0, 4)),
                    Integer.parseInt(yyyyMMdd.substring(4, 6)), Integer.parseInt(yyyyMMdd.substring(6, 8)));
            return birth.getYear() >= 1800 && !birth.isAfter(LocalDate.now());
        } catch (DateTimeException | NumberFormatException e) {
            return false;
        }
    }
}
