/*
 * Checks every record passed to specialValidate for a start date that does not come before its end
 * date, judged by PersonGenericUtil.dateDiff, and skips records lacking either date. Messages for
 * a record are gathered in a buffer created for that record alone. They are then added to the
 * shared context, keyed by entity number and the record's long id. An exception during a check
 * becomes that record's message rather than ending the loop. The instance is a lazily created
 * singleton held in the nested Holder class.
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

public class HrpiPreworkexpGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {
    private static final Log LOGGER = LogFactory.getLog(HrpiPreworkexpGenericSaveValidateServiceImpl.class);

    /**
     * Gives back the shared instance, which is built the first time this method touches Holder.
     */
    public static HrpiPreworkexpGenericSaveValidateServiceImpl getInstance() {
        return HrpiPreworkexpGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            // A new buffer for each record keeps errors from earlier records out of this one's
            // message.
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                validateDateField(dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiPreworkexpGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            // An empty buffer means the record passed, so nothing is sent to the context.
            if (errorMsgBuilder.length() > 0) {
                //抛入错误集合
                LOGGER.info("PersonGenericService ==> HrpiPreworkexpGenericSaveValidateServiceImpl#specialValidate the entityNumber: {} has validate error.", entityNumber);
                // The message is stored against this entity number and the record's id, so several
                // failing records each get their own entry.
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }



    /**
     * 描述：校验工作日期
     *
     * @param dynamicObject
     * @return void
     */
    protected void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        Date startdate = dynamicObject.getDate("startdate");
        Date enddate = dynamicObject.getDate("enddate");
        // Both startdate and enddate must be non-null for the rule to apply; a dateDiff of zero or
        // above adds the localized message.
        if (null != startdate && null != enddate && PersonGenericUtil.dateDiff(startdate, enddate) >= 0L) {
            errorMsgBuilder.append(ResManager.loadKDString("开始日期必须早于结束日期。", "HrpiPreworkexpGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * Holder's static INSTANCE is created only when getInstance first reads it.
     */
    private static class Holder {
        static final HrpiPreworkexpGenericSaveValidateServiceImpl INSTANCE = new HrpiPreworkexpGenericSaveValidateServiceImpl();
    }
}
