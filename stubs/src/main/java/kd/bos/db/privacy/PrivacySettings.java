/*
 * Stand-in for the platform: the privacy data center's settings, which fields are private and how
 * each is desensitised.
 */
package kd.bos.db.privacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import kd.bos.exception.KDBizException;

/**
 * Reads the class-path resource {@value #SETTINGS}: "field.&lt;entity&gt;.&lt;field&gt;" names a
 * privacy field and its rule (MASK:&lt;head&gt;:&lt;tail&gt;, EMAIL or ALL),
 * "plaintext.&lt;operate type&gt;" the users (ids, or * for all) who see privacy fields as stored.
 */
public final class PrivacySettings {

    /** The system property that switches the privacy data center on. */
    public static final String ENABLE_PROPERTY = "hrpi.privacy.enable";

    private static final String SETTINGS = "privacy/privacy.properties";

    private static final char MASK = '*';

    private static volatile Properties settings;

    private PrivacySettings() {
    }

    /**
     * The rule of the entity's field, or null when the field is not a privacy field.
     */
    public static String ruleOf(String entityNumber, String field) {
        String rule = settings().getProperty("field." + entityNumber + "." + field);
        return rule == null || rule.trim().isEmpty() ? null : rule.trim();
    }

    /**
     * Whether the user sees privacy fields as stored in the operate type.
     */
    public static boolean mayReadPlain(String operateType, long userId) {
        String users = settings().getProperty("plaintext." + operateType, "");
        return Arrays.stream(users.split(","))
                .map(String::trim)
                .anyMatch(user -> "*".equals(user) || String.valueOf(userId).equals(user));
    }

    /**
     * The text masked by the rule.
     *
     * @throws KDBizException when the rule is none of MASK:h:t, EMAIL and ALL
     */
    public static String mask(String rule, String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if ("ALL".equals(rule)) {
            return mask(text, 0, 0);
        }
        if ("EMAIL".equals(rule)) {
            int at = text.indexOf('@');
            return at <= 0 ? mask(text, 1, 0) : mask(text.substring(0, at), 1, 0) + text.substring(at);
        }
        String[] parts = rule.split(":");
        if (parts.length == 3 && "MASK".equals(parts[0])) {
            try {
                return mask(text, Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            } catch (NumberFormatException e) {
                throw new KDBizException("Unknown desensitise rule " + rule);
            }
        }
        throw new KDBizException("Unknown desensitise rule " + rule);
    }

    /**
     * Keeps head characters in front and tail at the end, fewer when the text is too short to
     * mask anything otherwise.
     */
    private static String mask(String text, int head, int tail) {
        int length = text.length();
        int keepHead = Math.max(0, Math.min(head, length));
        int keepTail = Math.max(0, Math.min(tail, length - keepHead));
        while (keepHead + keepTail >= length && keepHead + keepTail > 0) {
            if (keepHead >= keepTail) {
                keepHead--;
            } else {
                keepTail--;
            }
        }
        StringBuilder masked = new StringBuilder(length);
        masked.append(text, 0, keepHead);
        for (int i = keepHead; i < length - keepTail; i++) {
            masked.append(MASK);
        }
        masked.append(text, length - keepTail, length);
        return masked.toString();
    }

    private static Properties settings() {
        Properties loaded = settings;
        if (loaded != null) {
            return loaded;
        }
        loaded = new Properties();
        try (InputStream in = PrivacySettings.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new KDBizException("The privacy settings can't be read: " + e.getMessage());
        }
        settings = loaded;
        return loaded;
    }
}
