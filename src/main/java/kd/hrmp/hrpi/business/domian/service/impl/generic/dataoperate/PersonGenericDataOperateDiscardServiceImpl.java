/*
 * Discards the business objects named in a discard request held by the generic person context by
 * sending them as one batch inside a new transaction. Each data entry with a non-empty id list
 * becomes a HisDiscardApiBo. All of them go into one HisBatchDiscardApiBo with the request's event
 * id, which HisModelController.batchDiscardBoData handles in a single call. If that call fails,
 * the method adds a code-500 error response to the context, marks the transaction for rollback and
 * returns false.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDiscardDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDiscardEntity;

/**
 * @Description 通用数据服务,数据操作-复杂实体数据业务封装(discard)
 */
public class PersonGenericDataOperateDiscardServiceImpl implements IPersonGenericDataOperateService {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericDataOperateDiscardServiceImpl.class);

    public static PersonGenericDataOperateDiscardServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {

        static final PersonGenericDataOperateDiscardServiceImpl INSTANCE = new PersonGenericDataOperateDiscardServiceImpl();
    }

    @Override
    public boolean buildDataAndOperate(IPersonGenericContext<?> personGenericContext) {
        // The context must carry a PersonGenericDiscardEntity, otherwise this cast throws.
        PersonGenericDiscardEntity personGenericEntity = (PersonGenericDiscardEntity) personGenericContext
                .getPersonGenericEntity();
        List<PersonGenericDiscardDataEntity> dyCollList = personGenericEntity.getData();
        Long eventId = personGenericEntity.getEventId();
        try (TXHandle txHandle = TX.requiresNew()) {
            HisBatchDiscardApiBo hisBatchDiscardApiBo = new HisBatchDiscardApiBo();
            // Sized to the entry count; skipped entries leave the list shorter.
            List<HisDiscardApiBo> hisDiscardApiBoList = new ArrayList<>(dyCollList.size());
            for (PersonGenericDiscardDataEntity personGenericDiscardDataEntity : dyCollList) {
                String entityNumber = personGenericDiscardDataEntity.getEntityNumber();
                List<Long> boIdList = personGenericDiscardDataEntity.getBoIdList();
                // Null or empty id lists add nothing; if all entries are skipped, the batch is
                // still sent with an empty list.
                if (CollectionUtils.isEmpty(boIdList)) {
                    continue;
                }
                HisDiscardApiBo hisDiscardApiBo = new HisDiscardApiBo();
                hisDiscardApiBo.setEntityNumber(entityNumber);
                // Copying the ids into a set collapses duplicates, so ids [5, 5, 7] are sent as
                // {5, 7}.
                hisDiscardApiBo.setBoIdSet(new HashSet<Long>(personGenericDiscardDataEntity.getBoIdList()));
                hisDiscardApiBoList.add(hisDiscardApiBo);
            }
            hisBatchDiscardApiBo.setHisDiscardApiBoList(hisDiscardApiBoList);
            // One event id from the request applies to every entry in the batch.
            hisBatchDiscardApiBo.setEventId(eventId);
            // Only the batch call is guarded; an exception while building the list above reaches
            // the caller without an error response.
            try {
                HisModelController.getInstance().batchDiscardBoData(hisBatchDiscardApiBo);
                LOGGER.info("PersonGenericService ==> discardBo request success, params is: {}", hisBatchDiscardApiBo);
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> request error.", e);
                Map<String, Object> response = new HashMap<>(16);
                response.put("code", "500");
                response.put("errorMessage", String.format("request error. %s", e.getMessage()));
                personGenericContext.addErrorResponse(response);
                txHandle.markRollback();
                return false;
            }

        }
        return true;
    }
}
