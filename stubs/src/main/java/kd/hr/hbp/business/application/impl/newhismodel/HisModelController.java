/*
 * Stand-in for the platform: the history-version service: saves, revises, discards and deletes the
 * versions of business objects in the store.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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
 * Each call works in a scope of its own that a failure rolls back. A version change that fails
 * throws a KDBizException with the failure code and the message; a revise that fails answers with
 * them. How the versions of an entity relate (in time or not) comes from the template the entity
 * inherits; see {@link HisVersionStore}.
 */
public class HisModelController implements IHisModelController {

    private static final Log LOGGER = LogFactory.getLog(HisModelController.class);

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * Saves the versions of several entities in one scope; the response lists, per entity, the new
     * version rows and the current rows they rewrote.
     */
    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        return inScope(() -> {
            Long eventId = eventId(params.getEventId());
            List<VersionChangeRespData> changes = new ArrayList<>();
            for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
                // An entity without versions to save changes nothing (an empty list may not even
                // name its entity).
                if (param.getHisDyns() == null || param.getHisDyns().length == 0) {
                    continue;
                }
                changes.add(change(param, isLineTime(param), eventId));
            }
            BatchVersionChangeRespData data = new BatchVersionChangeRespData();
            data.setEventId(eventId);
            data.setVersionChangeRespDataList(changes);
            return HisResponse.success(data);
        }, null);
    }

    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        return inScope(() -> HisResponse.success(change(param, isLineTime(param), eventId(null))), null);
    }

    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param) {
        return inScope(() -> HisResponse.success(change(param, false, eventId(null))), null);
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
        data.setNewDynamicObjects(withCurrentRows(param.getEntityNumber(), versions));
        return data;
    }

    /**
     * The rows a change wrote: each new version after the current row of its business object, which
     * the change rewrote (a current row named once). A caller reads the second id of a one-object
     * change as the new version's (LaborRecordUpgradeService).
     */
    private static DynamicObject[] withCurrentRows(String entityNumber, List<DynamicObject> versions) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<Long> named = new HashSet<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject version : versions) {
            long boid = version.getLong("boid");
            if (named.add(boid)) {
                DynamicObject current = EntityStore.get().loadById(type, boid);
                if (current != null) {
                    rows.add(current);
                }
            }
            rows.add(version);
        }
        return rows.toArray(new DynamicObject[0]);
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
     * failure code and the message, or, without an answer for failures, throws them.
     */
    private static <R> R inScope(Supplier<R> work, BiFunction<String, String, R> failure) {
        TXHandle handle = TX.requiresNew();
        try {
            return work.get();
        } catch (KDException e) {
            LOGGER.error("history version change failed", e);
            handle.markRollback();
            if (failure == null) {
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), e.getMessage()));
            }
            return failure.apply(EnumResponseCode.FAIL.getCode(), e.getMessage());
        } finally {
            handle.close();
        }
    }
}
