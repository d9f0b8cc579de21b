/*
 * Stand-in for the platform: the history-version service: saves, revises, discards and deletes the
 * versions of business objects in the store.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityStore;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/**
 * Each call works in a scope of its own: a failure rolls back all it wrote and comes back as a
 * response with the failure code and the message. How the versions of an entity relate (in time
 * or not) comes from the template the entity inherits; see {@link HisVersionStore}.
 */
public class HisModelController implements IHisModelController {

    private static final Log LOGGER = LogFactory.getLog(HisModelController.class);

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * Saves the versions of several entities in one scope; the response lists the new version
     * rows per entity.
     */
    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        return inScope(() -> {
            Long eventId = eventId(params.getEventId());
            List<VersionChangeRespData> changes = new ArrayList<>();
            for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
                changes.add(change(param, isLineTime(param), eventId));
            }
            BatchVersionChangeRespData data = new BatchVersionChangeRespData();
            data.setEventId(eventId);
            data.setVersionChangeRespDataList(changes);
            return HisResponse.success(data);
        }, HisResponse::fail);
    }

    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        return inScope(() -> HisResponse.success(change(param, isLineTime(param), eventId(null))), HisResponse::fail);
    }

    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param) {
        return inScope(() -> HisResponse.success(change(param, false, eventId(null))), HisResponse::fail);
    }

    /**
     * Revises versions in place; the result holds the rows it changed.
     */
    public HrApiResponse<HisVersionReviseResultBo> reviseVersion(HisVersionReviseParamBo param) {
        return inScope(() -> {
            List<DynamicObject> rows = HisVersionStore.revise(param.getEntityNumber(), param.getReviseDys(),
                    isLineTime(param.getEntityNumber()));
            HisVersionReviseReturnDataBo returnDataBo = new HisVersionReviseReturnDataBo();
            returnDataBo.setEntityNumber(param.getEntityNumber());
            returnDataBo.setReturnData(rows.toArray(new DynamicObject[0]));
            HisVersionReviseResultBo result = new HisVersionReviseResultBo();
            result.setReturnDataBo(returnDataBo);
            return HrApiResponse.success(result);
        }, HrApiResponse::fail);
    }

    public void discardBoData(HisDiscardApiBo param) {
        HisVersionStore.discard(param.getEntityNumber(), param.getBoIdSet());
    }

    public void batchDiscardBoData(HisBatchDiscardApiBo param) {
        try (TXHandle handle = TX.required()) {
            try {
                for (HisDiscardApiBo discard : param.getHisDiscardApiBoList()) {
                    discardBoData(discard);
                }
            } catch (RuntimeException e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Removes the business objects with all their versions.
     */
    public void deleteBo(HisBaseBo param) {
        HisVersionStore.delete(param.getEntityNumber(), param.getBoIdList());
    }

    private VersionChangeRespData change(HisVersionParamBo param, boolean lineTime, Long eventId) {
        List<DynamicObject> versions = HisVersionStore.saveVersions(param.getEntityNumber(), param.getHisDyns(), lineTime);
        if (param.getMapHisAttachmentBos() != null) {
            for (DynamicObject version : versions) {
                List<HisAttachmentBo> attachments = param.getMapHisAttachmentBos().get(version.getLong("id"));
                if (attachments != null) {
                    HisModelAttachController.bind(version.getLong("boid"), attachments);
                }
            }
        }
        VersionChangeRespData data = new VersionChangeRespData();
        data.setEntityNumber(param.getEntityNumber());
        data.setEventId(eventId);
        data.setNewDynamicObjects(versions.toArray(new DynamicObject[0]));
        return data;
    }

    private static boolean isLineTime(HisVersionParamBo param) {
        if (EnumHisOperateType.NO_TIME_SAVE_VERSION.getType().equals(param.getOperateType())) {
            return false;
        }
        return isLineTime(param.getEntityNumber());
    }

    private static boolean isLineTime(String entityNumber) {
        return !EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(HisCommonService.getInstance().entityInhRelation(entityNumber));
    }

    private static Long eventId(Long given) {
        return given != null && given > 0L ? given : EntityStore.get().genIds(1)[0];
    }

    /**
     * Runs the work in a scope of its own; a failure rolls the scope back and answers with the
     * failure code and the message.
     */
    private static <R> R inScope(Supplier<R> work, java.util.function.BiFunction<String, String, R> failure) {
        TXHandle handle = TX.requiresNew();
        try {
            return work.get();
        } catch (KDException e) {
            LOGGER.error("history version change failed", e);
            handle.markRollback();
            return failure.apply(EnumResponseCode.FAIL.getCode(), e.getMessage());
        } finally {
            handle.close();
        }
    }
}
