/*
 * Stand-in for the platform: a text in several languages.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /**
     * A text in the current language.
     */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString localeString = new LocaleString();
        if (values != null) {
            localeString.putAll(values);
        }
        return localeString;
    }

    /**
     * The key of the current language, e.g. "zh_CN".
     */
    public static String currentLanguage() {
        return Lang.get().getLangTag().replace('-', '_');
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLanguage());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(currentLanguage(), value);
    }

    public void setItem(String language, String value) {
        put(language, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
