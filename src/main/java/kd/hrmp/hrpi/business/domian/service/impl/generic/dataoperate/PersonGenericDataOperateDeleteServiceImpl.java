/*
 * Deletes the business objects listed in a delete request held by the generic person context, one
 * entity number at a time, inside a new transaction. Each data entry with a non-empty id list
 * becomes a HisBaseBo passed to HisModelController.deleteBo. The first failure adds a code-500
 * error response to the context, marks the transaction for rollback and returns false.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteEntity;

/**
 * @Description 通用数据服务,数据操作-复杂实体数据业务封装(delete)
 */
public class PersonGenericDataOperateDeleteServiceImpl implements IPersonGenericDataOperateService {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericDataOperateDeleteServiceImpl.class);

    public static PersonGenericDataOperateDeleteServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {

        static final PersonGenericDataOperateDeleteServiceImpl INSTANCE = new PersonGenericDataOperateDeleteServiceImpl();
    }

    @Override
    public boolean buildDataAndOperate(IPersonGenericContext<?> personGenericContext) {

        // The context must carry a PersonGenericDeleteEntity; any other entity type fails this
        // cast with a ClassCastException.
        PersonGenericDeleteEntity personGenericEntity = (PersonGenericDeleteEntity) personGenericContext
                .getPersonGenericEntity();
        List<PersonGenericDeleteDataEntity> dyCollList = personGenericEntity.getData();
        // requiresNew puts every delete of this request under one handle of its own, so a rollback
        // below covers the whole loop.
        try (TXHandle txHandle = TX.requiresNew()) {
            for (PersonGenericDeleteDataEntity personGenericDeleteDataEntity : dyCollList) {
                String entityNumber = personGenericDeleteDataEntity.getEntityNumber();
                List<Long> boIdList = personGenericDeleteDataEntity.getBoIdList();
                // Null or empty id lists are skipped without a call; if every entry is skipped the
                // method still returns true.
                if (CollectionUtils.isEmpty(boIdList)) {
                    continue;
                }
                try {
                    HisBaseBo hisBaseBo = new HisBaseBo();
                    hisBaseBo.setEntityNumber(entityNumber);
                    hisBaseBo.setBoIdList(personGenericDeleteDataEntity.getBoIdList());
                    HisModelController.getInstance().deleteBo(hisBaseBo);
                    LOGGER.info("PersonGenericService ==> deleteBo request success, entityNumber is: {}",
                            entityNumber);
                } catch (Exception e) {
                    LOGGER.error("PersonGenericService ==> request error.", e);
                    Map<String, Object> response = new HashMap<>(16);
                    response.put("code", "500");
                    response.put("errorMessage", String.format("request error. %s", e.getMessage()));
                    personGenericContext.addErrorResponse(response);
                    // Deletes already done for earlier entries are not committed either; with
                    // three entries, a failure on the second also undoes the first.
                    txHandle.markRollback();
                    return false;
                }
            }
            // Reached only when every non-empty entry was deleted without an exception.
            return true;
        }
    }
}
