/*
 * Stand-in for the platform: the attachments of history versions.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/**
 * Reads the attachments bound to data rows into a map by row id, and binds such a map back; a
 * version change given the map binds each new version's attachments to its business object too.
 */
public class HisModelAttachController {

    private static final String ATTACHMENT_ENTITY = "fs_attachment";

    private static final String[] FIELDS = {"url", "name", "uid", "size", "type", "description", "previewurl"};

    private static final HisModelAttachController INSTANCE = new HisModelAttachController();

    public static HisModelAttachController getInstance() {
        return INSTANCE;
    }

    /**
     * The attachments bound to the rows of the entity with these ids, by row id.
     */
    public HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo param) {
        Set<String> ids = param.getIdSet().stream().map(String::valueOf).collect(Collectors.toSet());
        QFilter filter = new QFilter("entitynum", "=", param.getEntityNumber()).and(new QFilter("billpkid", "in", ids));
        Map<Long, List<HisAttachmentBo>> attachments = new LinkedHashMap<>();
        for (DynamicObject row : EntityQuery.find(ATTACHMENT_ENTITY, new QFilter[]{filter}, "createtime", 0, -1)) {
            HisAttachmentBo attachment = new HisAttachmentBo();
            attachment.setEntityNumber(param.getEntityNumber());
            attachment.setAttachKey(row.getString("attachkey"));
            Map<String, Object> values = new HashMap<>();
            for (String field : FIELDS) {
                values.put(field, row.get(field));
            }
            values.put("lastModified", row.get("lastmodified"));
            attachment.setAttachment(values);
            attachments.computeIfAbsent(Long.valueOf(row.getString("billpkid")), id -> new ArrayList<>()).add(attachment);
        }
        HisAttachmentDataBo data = new HisAttachmentDataBo();
        data.setMapHisAttachmentBos(attachments);
        return HisResponse.success(data);
    }

    /**
     * Binds each row's attachments to it again (an attachment it already holds is updated).
     */
    public void uploadAttachmentMap(HisAttachmentDataBo data) {
        if (data == null || data.getMapHisAttachmentBos() == null) {
            return;
        }
        for (Map.Entry<Long, List<HisAttachmentBo>> row : data.getMapHisAttachmentBos().entrySet()) {
            bind(row.getKey(), row.getValue());
        }
    }

    /**
     * Binds the attachments to the row with that id, panel by panel.
     */
    static void bind(Long id, List<HisAttachmentBo> attachments) {
        Map<String, List<Map<String, Object>>> byPanel = new LinkedHashMap<>();
        String entityNumber = null;
        for (HisAttachmentBo attachment : attachments) {
            entityNumber = attachment.getEntityNumber();
            byPanel.computeIfAbsent(attachment.getAttachKey(), key -> new ArrayList<>())
                    .add(new HashMap<>(attachment.getAttachment()));
        }
        for (Map.Entry<String, List<Map<String, Object>>> panel : byPanel.entrySet()) {
            AttachmentServiceHelper.upload(entityNumber, id, panel.getKey(), panel.getValue());
        }
    }
}
