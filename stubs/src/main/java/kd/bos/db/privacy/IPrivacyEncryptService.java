/*
 * Stand-in for the platform: the privacy data center's service that desensitises values.
 */
package kd.bos.db.privacy;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Desensitises the values of privacy fields.
 */
public interface IPrivacyEncryptService {

    /**
     * The value of the entity's field as the field's rule shows it: masked text for a privacy
     * field, the value itself for any other field.
     *
     * @param localeId   the language the text of a multi-language value is taken in
     * @param dataEntity the object the value belongs to
     */
    Object getDesensitizeValue(String entityNumber, String field, String localeId, DynamicObject dataEntity,
                               Object value);
}
