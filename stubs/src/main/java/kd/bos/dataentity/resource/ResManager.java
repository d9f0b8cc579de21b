/*
 * Stand-in for the platform: hands out the module's texts, formatted with their arguments.
 */
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Hands out texts. There are no translations here, so the text given in the call is the text
 * returned; the resource key and project only name it.
 * <p>
 * The module's texts use two placeholder styles: numbered ones such as {@code {0}} and
 * {@code {1}}, and format conversions such as {@code %s} and {@code %1$s}. With arguments, a text
 * holding numbered placeholders has each {@code {n}} replaced by the text of argument n (a null
 * argument gives "null"; a placeholder without an argument stays), and any other text is formatted
 * with {@link String#format}. Without arguments the text comes back unchanged, so that a caller
 * may format it itself.
 */
public class ResManager {

    private static final Log LOGGER = LogFactory.getLog(ResManager.class);

    private static final Pattern NUMBERED_PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");

    private ResManager() {
    }

    /**
     * The text itself.
     *
     * @param text the text in the source language
     * @param resourceKey the key that names the text
     * @param project the project the text belongs to
     */
    public static String loadKDString(String text, String resourceKey, String project) {
        return text;
    }

    /**
     * The text formatted with the arguments, as the class comment describes.
     *
     * @param text the text in the source language
     * @param resourceKey the key that names the text
     * @param project the project the text belongs to
     * @param args the values for the text's placeholders
     */
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher matcher = NUMBERED_PLACEHOLDER.matcher(text);
        if (matcher.find()) {
            return replaceNumbered(matcher, text, args);
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            LOGGER.warn("Text {} ({}) does not fit its arguments: {}", resourceKey, project, e.getMessage());
            return text;
        }
    }

    private static String replaceNumbered(Matcher matcher, String text, Object[] args) {
        StringBuilder formatted = new StringBuilder();
        int copiedTo = 0;
        do {
            int index = Integer.parseInt(matcher.group(1));
            if (index < args.length) {
                formatted.append(text, copiedTo, matcher.start()).append(args[index]);
                copiedTo = matcher.end();
            }
        } while (matcher.find());
        formatted.append(text.substring(copiedTo));
        return formatted.toString();
    }
}
