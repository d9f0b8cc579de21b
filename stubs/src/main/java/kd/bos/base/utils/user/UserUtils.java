/*
 * Stand-in for the platform: user helpers, drawing a user's default avatar.
 */
package kd.bos.base.utils.user;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * Helpers of system users.
 */
public class UserUtils {

    private static final int SIZE = 120;

    private static final String AVATAR_FOLDER = "/bos_user/avatar/";

    /** Background by the user's gender: 1 male, 2 female, anything else unknown. */
    private static final Color MALE = new Color(0x3C, 0x8D, 0xDE);

    private static final Color FEMALE = new Color(0xE8, 0x6A, 0x92);

    private static final Color UNKNOWN = new Color(0x5F, 0xA8, 0x8C);

    private static final Log LOGGER = LogFactory.getLog(UserUtils.class);

    private UserUtils() {
    }

    /**
     * Draws a default avatar for each user, a square PNG in a colour by the user's gender with
     * the given name on it (the last two characters of a Chinese name, the initials of another;
     * the pinyin initials where the font lacks the characters), saves it to the file store and
     * puts its path in the user's "picturefield".
     */
    public static void createAvatar(DynamicObject[] users) {
        if (users == null) {
            return;
        }
        for (DynamicObject user : users) {
            String name = user.getString("name");
            byte[] image = draw(avatarText(name), colourOf(user));
            String path = FileStore.write(AVATAR_FOLDER + UUID.randomUUID().toString().replace("-", "") + ".png", image);
            user.set("picturefield", path);
            LOGGER.debug("avatar of {} drawn at {}", name, path);
        }
    }

    private static Color colourOf(DynamicObject user) {
        if (!user.containsProperty("gender")) {
            return UNKNOWN;
        }
        Object gender = user.get("gender");
        Long code = gender instanceof DynamicObject ? ObjectConverter.toLong(((DynamicObject) gender).getPkValue())
                : ObjectConverter.toLong(gender);
        if (code == null) {
            return UNKNOWN;
        }
        return code == 1L ? MALE : code == 2L ? FEMALE : UNKNOWN;
    }

    /**
     * The text an avatar shows for the name; "?" for no name.
     */
    private static String avatarText(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return "?";
        }
        if (Character.UnicodeScript.of(trimmed.codePointAt(0)) == Character.UnicodeScript.HAN) {
            String givenName = trimmed.length() > 2 ? trimmed.substring(trimmed.length() - 2) : trimmed;
            return givenName.replaceAll("\\s", "");
        }
        StringBuilder initials = new StringBuilder(2);
        for (String word : trimmed.split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(word.charAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.ROOT);
    }

    private static byte[] draw(String text, Color background) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setColor(background);
            graphics.fillRect(0, 0, SIZE, SIZE);
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, SIZE * 3 / 8);
            String shown = font.canDisplayUpTo(text) < 0 ? text : pinyinInitials(text);
            graphics.setFont(font);
            graphics.setColor(Color.WHITE);
            FontMetrics metrics = graphics.getFontMetrics();
            int x = (SIZE - metrics.stringWidth(shown)) / 2;
            int y = (SIZE - metrics.getHeight()) / 2 + metrics.getAscent();
            graphics.drawString(shown, x, y);
        } finally {
            graphics.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new KDBizException("The avatar can't be drawn: " + e.getMessage());
        }
        return png.toByteArray();
    }

    private static String pinyinInitials(String text) {
        StringBuilder initials = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            String spelling = UserOperationUtils.getFullSpellByName(String.valueOf(text.charAt(i)));
            if (spelling != null && !spelling.isEmpty()) {
                initials.append(Character.toUpperCase(spelling.charAt(0)));
            }
        }
        return initials.length() == 0 ? "?" : initials.toString();
    }
}
