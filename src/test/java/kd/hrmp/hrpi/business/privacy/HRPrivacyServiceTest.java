/*
 * Checks HRPrivacyService desensitisation by setting the system property named by
 * PrivacySettings.ENABLE_PROPERTY around each call and putting back its earlier value afterwards,
 * because the property is JVM-wide and would otherwise leak into other tests. The first test reads
 * one unsaved contact twice through desensitised, once with the switch on and once off. The second
 * test switches the request context's user and the operate type, and reads from the batch call,
 * which files its field maps by entity number.
 */
package kd.hrmp.hrpi.business.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.privacy.PrivacySettings;
import kd.bos.entity.EntityMetadataCache;

/**
 * The privacy service hands out the fields of person records desensitised by the privacy data
 * center's rules while the center is switched on, and as stored while it is off or to the users
 * the center lets see them for the operate type.
 */
class HRPrivacyServiceTest {

    @Test
    void privacyFieldsAreMaskedOnlyWhileThePrivacyCenterIsOn() {
        DynamicObject contact = EntityMetadataCache.getDataEntityType("hrpi_percontact").createInstance();
        contact.set("phone", "13812345678");
        contact.set("peremail", "zoe@example.com");
        // The work phone is left empty, and neither result's value for it is checked.
        contact.set("workphone", "");

        // Both reads use the same instance, and the helper sets and restores the switch for each
        // call, so the two lines can run in either order.
        Map<String, Object> masked = desensitised(contact, "true");
        Map<String, Object> plain = desensitised(contact, "false");

        // Masking keeps the first three and the last four of the eleven digits and stars the four
        // between them.
        assertEquals("138****5678", masked.get("phone"));
        // The mail address keeps the first character of its local part, stars the other two and
        // leaves the domain as it is.
        assertEquals("z**@example.com", masked.get("peremail"));
        assertEquals("13812345678", plain.get("phone"));
        assertEquals("zoe@example.com", plain.get("peremail"));
    }

    @Test
    void eachObjectIsFiledUnderItsEntityAndShownAsStoredOnlyToThePlaintextUsersOfTheOperateType() {
        DynamicObject contact = EntityMetadataCache.getDataEntityType("hrpi_percontact").createInstance();
        contact.set("phone", "13812345678");
        DynamicObject address = EntityMetadataCache.getDataEntityType("hrpi_peraddress").createInstance();
        address.set("addressinfo", "1 Main Street");
        DynamicObject[] objects = {contact, address};
        HRPrivacyService service = new HRPrivacyService();
        // Kept so that the finally block can put back the caller's context after the test has
        // switched users.
        RequestContext context = RequestContext.get();
        // This is null when the property was unset, and restore then clears the property instead
        // of setting a value.
        String before = System.getProperty(PrivacySettings.ENABLE_PROPERTY);
        System.setProperty(PrivacySettings.ENABLE_PROPERTY, "true");
        try {
            // the privacy settings let the administrator see privacy fields as stored on a form
            Map<String, List<Map<String, Object>>> adminForm = service.getDesensitizeValuesNoPlain(objects);
            Map<String, List<Map<String, Object>>> adminExport = service.getDesensitizeValuesNoPlain("EXPORT", objects);
            // A user id one above the administrator's; the assertions below treat this user as one
            // who sees masked values on a form.
            RequestContext.set(RequestContext.create(RequestContext.ADMIN_USER_ID + 1));
            Map<String, List<Map<String, Object>>> otherForm = service.getDesensitizeValuesNoPlain(objects);

            assertEquals("13812345678", adminForm.get("hrpi_percontact").get(0).get("phone"));
            assertEquals("1 Main Street", adminForm.get("hrpi_peraddress").get(0).get("addressinfo"));
            // The same administrator gets masked values for EXPORT, so plaintext access depends on
            // the operate type as well as the user.
            assertEquals("138****5678", adminExport.get("hrpi_percontact").get(0).get("phone"));
            // The address keeps its first six characters and stars the other seven, so the masked
            // value has the stored length of thirteen.
            assertEquals("1 Main*******", adminExport.get("hrpi_peraddress").get(0).get("addressinfo"));
            assertEquals("138****5678", otherForm.get("hrpi_percontact").get(0).get("phone"));
        } finally {
            RequestContext.set(context);
            restore(before);
        }
    }

    /**
     * A saved null means the property was absent, so it is cleared rather than set, since
     * System.setProperty rejects a null value.
     */
    private static void restore(String enabled) {
        if (enabled == null) {
            System.clearProperty(PrivacySettings.ENABLE_PROPERTY);
        } else {
            System.setProperty(PrivacySettings.ENABLE_PROPERTY, enabled);
        }
    }

    /**
     * Runs a LIST desensitisation of the one contact under the given switch value and returns the
     * first field map filed under hrpi_percontact.
     */
    private static Map<String, Object> desensitised(DynamicObject contact, String privacyCenterOn) {
        String before = System.getProperty(PrivacySettings.ENABLE_PROPERTY);
        System.setProperty(PrivacySettings.ENABLE_PROPERTY, privacyCenterOn);
        try {
            return new HRPrivacyService().getDesensitizeValues("LIST", "hrpi_percontact", new DynamicObject[]{contact})
                    .get("hrpi_percontact").get(0);
        } finally {
            // Runs after the return value has been computed, so the switch is restored before the
            // caller asserts on it.
            restore(before);
        }
    }
}
