/*
 * Stand-in for the platform: asks for the attachments of records of a history-versioned entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.Set;

/**
 * Asks for the attachments of records of a history-versioned entity, named by record id.
 */
public class HisAttachmentParamBo {

    private String entityNumber;

    private Set<Long> idSet;

    public HisAttachmentParamBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The ids of the records whose attachments are asked for.
     */
    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    @Override
    public String toString() {
        return "HisAttachmentParamBo{entityNumber=" + entityNumber + ", idSet=" + idSet + "}";
    }
}
