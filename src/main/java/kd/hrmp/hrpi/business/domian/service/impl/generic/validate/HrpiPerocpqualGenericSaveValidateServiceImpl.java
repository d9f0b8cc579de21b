/*
 * Validates each record of a save batch in specialValidate, rejecting any whose registratedate and
 * enddate are both set and for which PersonGenericUtil.dateDiff returns zero or more. Each record
 * gets its own message buffer. A failed check, or an exception thrown during it, is reported to
 * the shared context under the entity number and the record's id. One instance is reached through
 * getInstance and is built lazily by the nested Holder class.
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

public class HrpiPerocpqualGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {
    private static final Log LOGGER = LogFactory.getLog(HrpiPerocpqualGenericSaveValidateServiceImpl.class);

    /**
     * Returns the single instance held by Holder, which is created on the first call.
     */
    public static HrpiPerocpqualGenericSaveValidateServiceImpl getInstance() {
        return HrpiPerocpqualGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            // A fresh builder per record stops one record's messages from being attached to the
            // next record's error.
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                validateDateField(dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiPerocpqualGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            // Only records with at least one message are reported, and passing records leave the
            // context untouched.
            if (errorMsgBuilder.length() > 0) {
                //抛入错误集合
                LOGGER.info("PersonGenericService ==> HrpiPerocpqualGenericSaveValidateServiceImpl#specialValidate the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * 描述：校验受聘日期
     *
     * @param dynamicObject
     * @return void
     */
    protected void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        Date registratedate = dynamicObject.getDate("registratedate");
        Date enddate = dynamicObject.getDate("enddate");
        // If either date is null the rule is skipped; otherwise a dateDiff result of zero or more
        // appends the localized message.
        if(null != registratedate && null != enddate && PersonGenericUtil.dateDiff(registratedate, enddate) >= 0L) {
            errorMsgBuilder.append(ResManager.loadKDString("聘任或注册日期应早于聘任终止日期。", "HrpiPerocpqualGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * The JVM initializes INSTANCE only when Holder is first referenced, which happens on the
     * first getInstance call.
     */
    private static class Holder {
        static final HrpiPerocpqualGenericSaveValidateServiceImpl INSTANCE = new HrpiPerocpqualGenericSaveValidateServiceImpl();
    }
}
