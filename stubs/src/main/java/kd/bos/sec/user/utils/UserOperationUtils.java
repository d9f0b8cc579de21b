/*
 * Stand-in for the platform: helpers of user maintenance (the pinyin spelling of a user name).
 */
package kd.bos.sec.user.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Helpers of user maintenance.
 */
public class UserOperationUtils {

    private UserOperationUtils() {
    }

    /**
     * Returns the full pinyin spelling of a name, for the user's "fullpinyin" field: each Chinese
     * character becomes its pinyin in lower case without tones ("ü" written "v"), taking the first
     * reading of characters with several; other characters are kept as they are, and blanks are
     * dropped. E.g. "张三" gives "zhangsan" and "Li 四" gives "Lisi". A null name gives null.
     */
    public static String getFullSpellByName(String name) {
        if (name == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder spelling = new StringBuilder(name.length() * 6);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // Lower case, no tones and "v" for "ü" are a valid combination.
                throw new IllegalStateException(e);
            }
            if (readings != null && readings.length > 0) {
                spelling.append(readings[0]);
            } else {
                spelling.append(c);
            }
        }
        return spelling.toString();
    }
}
