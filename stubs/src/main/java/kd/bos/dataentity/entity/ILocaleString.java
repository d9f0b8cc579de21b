/*
 * Stand-in for the platform: a text in several languages, keyed by language ("zh_CN").
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /**
     * The text in the current language, else in any language, else null.
     */
    String getLocaleValue();
}
