/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.i18n.mservice;

import java.math.*;
import java.util.*;

public class I18nServiceHelper {

    public static kd.bos.i18n.api.model.TelephoneParseResult parseTelephone(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,String> verifyTelephoneNumberFormat(Object arg0, String[] arg1) {
        throw new UnsupportedOperationException();
    }
}
