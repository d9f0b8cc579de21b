/*
 * Reuses the checks of PersonGenericSaveTimeValidateServiceImpl but overrides specialValidate with
 * a per-row start-date and end-date check. Each row collects its own messages, and any failure is
 * stored in the context under the row's id.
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
 * HrpiEmpentrelGenericSaveValidateServiceImpl，用工关系保存校验
 */
public class HrpiEmpentrelGenericSaveValidateServiceImpl extends PersonGenericSaveTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmpentrelGenericSaveValidateServiceImpl.class);

    /**
     * 通过Holder拿到单例对象
     *
     * @return --
     */
    public static HrpiEmpentrelGenericSaveValidateServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 单例方式获取实例
     */
    private static class Holder {
        static final HrpiEmpentrelGenericSaveValidateServiceImpl INSTANCE = new HrpiEmpentrelGenericSaveValidateServiceImpl();
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Unlike commonValidate, which keys errors by the context's error-key field, this stage
        // keys them by the row's id, so a row with id 0 is recorded under 0.
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            // validateDateField is inherited; it is given the row, the builder and the localized
            // start-before-end message.
            try {
                // 校验用工开始日期与用工结束日期大小关系
                this.validateDateField(dynamicObject, errorMsgBuilder,
                        ResManager.loadKDString("用工开始日期应早于用工结束日期。", "HrpiEmpentrelGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
            } catch (Exception e) {
                // An exception from the check is logged and its message becomes the row's error,
                // so later rows are still checked.
                LOGGER.error("PersonGenericService ==> HrpiEmpentrelGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }

            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiEmpentrelGenericSaveValidateServiceImpl#specialValidate the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }
}
