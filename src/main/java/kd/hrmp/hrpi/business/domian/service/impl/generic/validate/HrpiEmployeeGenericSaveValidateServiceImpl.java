/*
 * Validates employee records in a save batch by adding a per-record date-order check on top of the
 * time-based checks inherited from PersonGenericSaveTimeValidateServiceImpl. One shared instance
 * is reached through getInstance. specialValidate reports each failing record to the context under
 * its entity number and id.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * @ClassName HrpiEmployeeGenericSaveValidateServiceImpl
 */
public class HrpiEmployeeGenericSaveValidateServiceImpl extends PersonGenericSaveTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmployeeGenericSaveValidateServiceImpl.class);

    public static HrpiEmployeeGenericSaveValidateServiceImpl getInstance() {
        return HrpiEmployeeGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    /**
     * The JVM loads Holder only when getInstance first reads it, so the single instance is created
     * lazily and without explicit locking.
     */
    private static class Holder {
        static final HrpiEmployeeGenericSaveValidateServiceImpl INSTANCE = new HrpiEmployeeGenericSaveValidateServiceImpl();
    }

    /**
     * The parent's specialValidate is not called. Each record is checked on its own, and an empty
     * collection reports nothing.
     */
    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            // The inherited validateDateField is passed the localized message saying that the
            // employment start date must precede the end date.
            try {
                validateDateField(dynamicObject, errorMsgBuilder, ResManager.loadKDString("用工开始日期应早于用工结束日期。",
                        "HrpiEmployeeGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business"));
            } catch (Exception e) {
                // The exception is caught per record, so one bad record does not stop the loop;
                // its message becomes that record's error text.
                LOGGER.error("PersonGenericService ==> HrpiEmployeeGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            // The builder is new for each record, so any text in it belongs to this record alone.
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiEmployeeGenericSaveValidateServiceImpl#specialValidate " +
                        "the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }
}
