/*
 * Stand-in for the platform: one attachment of a record kept in history versions.
 */
package kd.hr.hbp.common.model.hismodel;

import java.util.Map;

/**
 * One attachment of a record of a history-versioned entity, carried from a record to its new
 * version: the entity, the attachment panel it sits in, and the attachment's own values (such as
 * "name", "url" and "size", as an attachment upload takes them).
 */
public class HisAttachmentBo {

    private String entityNumber;

    private String attachKey;

    private Map<String, Object> attachment;

    public HisAttachmentBo() {
    }

    /**
     * The entity whose record holds the attachment.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The attachment panel the attachment sits in, e.g. "attachmentpanel".
     */
    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    /**
     * The attachment's values by name.
     */
    public Map<String, Object> getAttachment() {
        return attachment;
    }

    public void setAttachment(Map<String, Object> attachment) {
        this.attachment = attachment;
    }

    @Override
    public String toString() {
        return "HisAttachmentBo{entityNumber=" + entityNumber + ", attachKey=" + attachKey + ", attachment=" + attachment + "}";
    }
}
