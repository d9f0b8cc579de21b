package kd.hrmp.hrpi.business.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.privacy.PrivacySettings;
import kd.bos.entity.EntityMetadataCache;

/**
 * The privacy service hands out the fields of person records desensitised by the privacy data
 * center's rules while the center is switched on, and as stored while it is off.
 */
class HRPrivacyServiceTest {

    @Test
    void privacyFieldsAreMaskedOnlyWhileThePrivacyCenterIsOn() {
        DynamicObject contact = EntityMetadataCache.getDataEntityType("hrpi_percontact").createInstance();
        contact.set("phone", "13812345678");
        contact.set("peremail", "zoe@example.com");
        contact.set("workphone", "");

        Map<String, Object> masked = desensitised(contact, "true");
        Map<String, Object> plain = desensitised(contact, "false");

        assertEquals("138****5678", masked.get("phone"));
        assertEquals("z**@example.com", masked.get("peremail"));
        assertEquals("13812345678", plain.get("phone"));
        assertEquals("zoe@example.com", plain.get("peremail"));
    }

    private static Map<String, Object> desensitised(DynamicObject contact, String privacyCenterOn) {
        String before = System.getProperty(PrivacySettings.ENABLE_PROPERTY);
        System.setProperty(PrivacySettings.ENABLE_PROPERTY, privacyCenterOn);
        try {
            return new HRPrivacyService().getDesensitizeValues("LIST", "hrpi_percontact", new DynamicObject[]{contact})
                    .get("hrpi_percontact").get(0);
        } finally {
            if (before == null) {
                System.clearProperty(PrivacySettings.ENABLE_PROPERTY);
            } else {
                System.setProperty(PrivacySettings.ENABLE_PROPERTY, before);
            }
        }
    }
}
