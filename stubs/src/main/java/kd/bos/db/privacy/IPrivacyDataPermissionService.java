/*
 * Stand-in for the platform: the privacy data center's service that decides who sees what.
 */
package kd.bos.db.privacy;

/**
 * Decides how the current user sees privacy fields.
 */
public interface IPrivacyDataPermissionService {

    /**
     * "PLAINTEXT" when the current user sees the entity's field as stored in the operate type
     * (any field that is no privacy field, or a user allowed plaintext), otherwise the field's
     * desensitise rule, e.g. "MASK:3:4".
     */
    String getDesensitizeStrategy(String entityNumber, String field, String operateType);
}
