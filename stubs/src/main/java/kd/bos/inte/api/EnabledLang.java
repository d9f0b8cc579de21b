/*
 * Stand-in for the platform: a language enabled in the system.
 */
package kd.bos.inte.api;

/**
 * A language the system is enabled for, named by its locale id, e.g. "zh_CN"; multi-language
 * texts keep one value per enabled language under that id.
 */
public class EnabledLang {

    private final String number;

    /**
     * Creates the entry of the language with the given locale id.
     */
    public EnabledLang(String number) {
        this.number = number;
    }

    /**
     * Returns the locale id of the language, e.g. "zh_CN".
     */
    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "EnabledLang[" + number + "]";
    }
}
