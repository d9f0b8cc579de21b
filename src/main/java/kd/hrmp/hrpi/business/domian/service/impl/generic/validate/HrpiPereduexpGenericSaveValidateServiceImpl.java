/*
 * Checks that each education record's admission date does not come after its graduation date, on
 * top of the validation inherited from PersonGenericSaveNonTimeValidateServiceImpl.
 * specialValidate runs validateDateField on every record with its own builder. Each non-empty
 * result is sent to the context under the entity number and record id.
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
 * @Description 学履历信息
 * @ClassName HrpiPereduexpGenericSaveValidateServiceImpl
 */
public class HrpiPereduexpGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiPereduexpGenericSaveValidateServiceImpl.class);

    public static HrpiPereduexpGenericSaveValidateServiceImpl getInstance() {
        return HrpiPereduexpGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiPereduexpGenericSaveValidateServiceImpl INSTANCE = new HrpiPereduexpGenericSaveValidateServiceImpl();
    }

    /**
     * The parent's specialValidate is not called, so this date-order check is the only special
     * validation for the entity.
     */
    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                validateDateField(dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                // The exception is caught per record, so the remaining records are still checked
                // and this one gets the exception message as its error.
                LOGGER.error("PersonGenericService ==> HrpiPereduexpGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiPereduexpGenericSaveValidateServiceImpl#specialValidate " +
                        "the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * Skipped unless both admissiondate and gradutiondate are set. The record fails only when
     * dateDiff is positive, so a zero result passes, matching the message's "earlier than or
     * equal".
     */
    protected void validateDateField(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        Date admissiondate = dynamicObject.getDate("admissiondate");
        Date gradutiondate = dynamicObject.getDate("gradutiondate");
        if (null != admissiondate && null != gradutiondate
                && PersonGenericUtil.dateDiff(admissiondate, gradutiondate) > 0) {
            errorMsgBuilder.append(ResManager.loadKDString("入学日期应早于或等于毕业日期。",
                    "HrpiPereduexpGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business"));
        }
    }
}
