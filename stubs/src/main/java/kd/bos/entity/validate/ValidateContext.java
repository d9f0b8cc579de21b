/*
 * Stand-in for the platform: what a validator is configured with, e.g. the languages a
 * multi-language field must be filled in.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateContext {

    private final List<String> mustInputLang = new ArrayList<>();

    /**
     * The language keys named for a message, joined with "、".
     */
    public static String switchLang(List<String> languages) {
        return String.join("、", languages);
    }

    public List<String> getMustInputLang() {
        return mustInputLang;
    }
}
