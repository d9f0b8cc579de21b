/*
 * Stand-in for the platform: the languages of the platform and the language of the current request.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * A language the platform works in. The constant name is the locale id ("zh_CN"), which is also
 * what {@link #toString()} gives and what multi-language text is keyed by; {@link #getLangTag()}
 * gives the IETF language tag ("zh-CN").
 */
public enum Lang {

    /** Simplified Chinese, the default language. */
    zh_CN,

    /** Traditional Chinese. */
    zh_TW,

    /** English (United States). */
    en_US;

    /**
     * Returns the language of the current thread's request context.
     */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    /**
     * Returns the IETF language tag of this language, e.g. "zh-CN" for {@link #zh_CN}.
     */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
