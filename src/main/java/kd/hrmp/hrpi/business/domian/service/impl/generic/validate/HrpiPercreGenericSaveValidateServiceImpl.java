/*
 * Checks that each certificate record's issue date and expiry date are in order, on top of the
 * validation inherited from PersonGenericSaveNonTimeValidateServiceImpl. specialValidate walks the
 * batch and calls validateDateField for each record with a new message builder. Any text collected
 * is reported to the context under the entity number and record id.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * @ClassName HrpiPercreGenericSaveValidateServiceImpl
 */
public class HrpiPercreGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiPercreGenericSaveValidateServiceImpl.class);

    public static HrpiPercreGenericSaveValidateServiceImpl getInstance() {
        return HrpiPercreGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiPercreGenericSaveValidateServiceImpl INSTANCE = new HrpiPercreGenericSaveValidateServiceImpl();
    }

    /**
     * Replaces the parent's specialValidate without calling it. An exception from one record is
     * logged and turned into that record's error instead of stopping the loop.
     */
    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                validateDateField(dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiPercreGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiPercreGenericSaveValidateServiceImpl#specialValidate " +
                        "the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * Both dates must be present for the check to run, so a record missing either one passes. The
     * record fails when PersonGenericUtil.dateDiff(issuedate, expirationdate) is positive, and a
     * zero result passes.
     */
    protected void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        Date issuedate = dynamicObject.getDate("issuedate");
        Date expirationdate = dynamicObject.getDate("expirationdate");
        if (null != issuedate && null != expirationdate
                && PersonGenericUtil.dateDiff(issuedate, expirationdate) > 0) {
            errorMsgBuilder.append(ResManager.loadKDString("证件签发日期应早于证件有效期至。",
                    "HrpiPercreGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business"));
        }
    }
}
