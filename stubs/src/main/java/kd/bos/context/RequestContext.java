/*
 * Stand-in for the platform: the request context (current user and language) of the current thread.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context a request runs in: the current user and the current language. Each thread has its
 * own: whoever starts work (the launcher, a scheduled task run, a thread pool worker) sets it with
 * {@link #set(RequestContext)}. A thread that has none set sees the default context: the user and
 * language the system properties {@value #USER_PROPERTY} and {@value #LANG_PROPERTY} name, else the
 * administrator user ({@link #ADMIN_USER_ID}) in {@link Lang#zh_CN}.
 * <p>
 * A context is immutable, so the same object can be handed to other threads.
 */
public final class RequestContext {

    /** Id of the administrator user, the user of the default context. */
    public static final long ADMIN_USER_ID = 1L;

    /** The system property that names the default user id. */
    public static final String USER_PROPERTY = "hrpi.user.id";

    /** The system property that names the default language, e.g. "en_US". */
    public static final String LANG_PROPERTY = "hrpi.lang";

    private static final RequestContext DEFAULT = new RequestContext(
            Long.parseLong(System.getProperty(USER_PROPERTY, String.valueOf(ADMIN_USER_ID))),
            Lang.valueOf(System.getProperty(LANG_PROPERTY, Lang.zh_CN.name())));

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;

    private final Lang lang;

    private RequestContext(long currUserId, Lang lang) {
        this.currUserId = currUserId;
        this.lang = lang;
    }

    /**
     * Builds a context for the given user in the default language, zh_CN.
     */
    public static RequestContext create(long userId) {
        return create(userId, Lang.zh_CN);
    }

    /**
     * Builds a context for the given user and language.
     */
    public static RequestContext create(long userId, Lang lang) {
        if (lang == null) {
            throw new IllegalArgumentException("lang must not be null");
        }
        return new RequestContext(userId, lang);
    }

    /**
     * Returns the current thread's context, or the default (administrator) context when none is
     * set.
     */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? DEFAULT : context;
    }

    /**
     * Makes the given context the current thread's context; null removes it, so that
     * {@link #get()} gives the default context again.
     */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * Returns the id of the current user.
     */
    public long getCurrUserId() {
        return currUserId;
    }

    /**
     * Returns the id of the current user as text, e.g. "1".
     */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /**
     * Returns the current language; its {@code toString()} is the locale id, e.g. "zh_CN".
     */
    public Lang getLang() {
        return lang;
    }

    @Override
    public String toString() {
        return "RequestContext[user=" + currUserId + ", lang=" + lang + "]";
    }
}
