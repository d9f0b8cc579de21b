/*
 * Stand-in for the platform: asks for a history-version change of the records of one entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/**
 * Asks for a history-version change of the records of one entity: the entity, the records
 * ({@code hisDyns}), the kind of change ({@code operateType}, a type of
 * {@code EnumHisOperateType}), whether the new versions take effect at once, and the attachments
 * to carry to the new versions, by record id.
 */
public class HisVersionParamBo {

    private String entityNumber;

    private DynamicObject[] hisDyns;

    private String operateType;

    private boolean effImmediately;

    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    public HisVersionParamBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The records to version.
     */
    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    /**
     * The kind of change: a type of {@code EnumHisOperateType}, or null when not given.
     */
    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /**
     * Whether the new versions take effect at once.
     */
    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    /**
     * The attachments to carry to the new versions, by the id of the record they belong to.
     */
    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    @Override
    public String toString() {
        return "HisVersionParamBo{entityNumber=" + entityNumber + ", operateType=" + operateType + ", effImmediately="
                + effImmediately + ", hisDyns=" + Arrays.toString(hisDyns) + "}";
    }
}
