/*
 * Stand-in for the platform: international formats of users (date patterns).
 */
package kd.bos.servicehelper.inte;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * International formats. A user's formats are those of the user's language: the stand-in knows a
 * user's language from the request context that user works in, and gives other users the
 * formats of the default language, zh_CN.
 */
public class InteServiceHelper {

    private InteServiceHelper() {
    }

    /**
     * Returns the date pattern (for {@link java.text.SimpleDateFormat}) of the user: "yyyy-MM-dd"
     * for zh_CN, "yyyy/MM/dd" for zh_TW, "MM/dd/yyyy" for en_US.
     */
    public static String getDateFormat(long userId) {
        RequestContext context = RequestContext.get();
        Lang lang = context.getCurrUserId() == userId ? context.getLang() : Lang.zh_CN;
        switch (lang) {
            case zh_TW:
                return "yyyy/MM/dd";
            case en_US:
                return "MM/dd/yyyy";
            case zh_CN:
            default:
                return "yyyy-MM-dd";
        }
    }
}
