/*
 * Stand-in for the platform: the attachments of records of a history-versioned entity, by record id.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/**
 * The attachments of records of a history-versioned entity, by the id of the record they belong
 * to.
 */
public class HisAttachmentDataBo {

    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    public HisAttachmentDataBo() {
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    @Override
    public String toString() {
        return "HisAttachmentDataBo{mapHisAttachmentBos=" + mapHisAttachmentBos + "}";
    }
}
