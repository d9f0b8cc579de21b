/*
 * Stand-in for the platform: the privacy data center, desensitising privacy fields by its
 * settings.
 */
package kd.bos.db.privacy;

import java.util.Date;
import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectConverter;

/**
 * The center is on when the system property {@value PrivacySettings#ENABLE_PROPERTY} is "true";
 * which fields are private, how they are masked and who sees them as stored come from
 * {@link PrivacySettings}.
 */
public class PrivacyDataCenterManager {

    /** What the permission service answers for values shown as stored. */
    static final String PLAINTEXT = "PLAINTEXT";

    private static final IPrivacyEncryptService ENCRYPT_SERVICE = new MaskingEncryptService();

    private static final IPrivacyDataPermissionService PERMISSION_SERVICE = new SettingsPermissionService();

    private PrivacyDataCenterManager() {
    }

    public static IPrivacyEncryptService getEncryptService() {
        return ENCRYPT_SERVICE;
    }

    public static IPrivacyDataPermissionService getPermissionService() {
        return PERMISSION_SERVICE;
    }

    /**
     * Whether the privacy data center is switched on.
     */
    public static boolean isEnable() {
        return Boolean.parseBoolean(System.getProperty(PrivacySettings.ENABLE_PROPERTY, "false").trim());
    }

    /**
     * Masks privacy field values by their rule, as text.
     */
    private static final class MaskingEncryptService implements IPrivacyEncryptService {

        @Override
        public Object getDesensitizeValue(String entityNumber, String field, String localeId, DynamicObject dataEntity,
                                          Object value) {
            String rule = PrivacySettings.ruleOf(entityNumber, field);
            if (rule == null || value == null) {
                return value;
            }
            return PrivacySettings.mask(rule, text(value, localeId));
        }

        /**
         * The text of a value: a multi-language text in the language, a date as yyyy-MM-dd, a
         * reference by its name.
         */
        private static String text(Object value, String localeId) {
            if (value instanceof ILocaleString) {
                ILocaleString localeString = (ILocaleString) value;
                String text = localeId == null ? null : localeString.get(localeId);
                return text == null ? localeString.getLocaleValue() : text;
            }
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                return reference.containsProperty("name") ? text(reference.get("name"), localeId)
                        : String.valueOf(reference.getPkValue());
            }
            return ObjectConverter.toText(value);
        }
    }

    /**
     * Answers from the settings' plaintext users of each operate type.
     */
    private static final class SettingsPermissionService implements IPrivacyDataPermissionService {

        @Override
        public String getDesensitizeStrategy(String entityNumber, String field, String operateType) {
            String rule = PrivacySettings.ruleOf(entityNumber, field);
            if (rule == null || PrivacySettings.mayReadPlain(operateType, RequestContext.get().getCurrUserId())) {
                return PLAINTEXT;
            }
            return rule;
        }
    }
}
