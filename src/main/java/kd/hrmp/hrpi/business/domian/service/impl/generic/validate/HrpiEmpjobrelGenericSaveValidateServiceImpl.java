/*
 * Save validator that extends the abstract base directly rather than
 * PersonGenericSaveTimeValidateServiceImpl. It therefore runs the generic required, scope and
 * reference checks, a database stage that only logs, and its own stage. That stage requires at
 * least one of joblevel and jobgrade on each row. Errors from its own stage are stored under the
 * row's id.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * HrpiEmpjobrelGenericSaveValidateServiceImpl，任职关系保存校验
 *
 */
public class HrpiEmpjobrelGenericSaveValidateServiceImpl extends AbstractPersonGenericSaveValidateService {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmpjobrelGenericSaveValidateServiceImpl.class);

    /**
     * 通过Holder拿到单例对象
     *
     * @return --
     */
    public static HrpiEmpjobrelGenericSaveValidateServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 单例方式获取实例
     */
    private static class Holder {
        static final HrpiEmpjobrelGenericSaveValidateServiceImpl INSTANCE = new HrpiEmpjobrelGenericSaveValidateServiceImpl();
    }

    @Override
    protected void dbValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // No duplicate check against the database is made; only the entity number is logged at
        // debug level.
        LOGGER.debug("PersonGenericService ==> HrpiEmpjobrelGenericSaveValidateServiceImpl#dbValidate {}", entityNumber);

    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Each row is checked on its own, with errors stored under the row's id. An exception is
        // logged and turned into that row's message, so later rows are still checked.
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                // 校验职等和职级的必录规则
                this.joblevelAndJobgradeMustInput(dynamicObject, errorMsgBuilder);

            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiEmpjobrelGenericSaveValidateServiceImpl#specialValidate error!", e);
                errorMsgBuilder.append(e.getMessage());
            }

            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiEmpjobrelGenericSaveValidateServiceImpl#specialValidate the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, dynamicObject.getLong("id"), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * 校验职等和职级的必录规则
     *
     * @param dynamicObject  当前动态对象
     * @param errorMsgBuilder 错误文本
     */
    private void joblevelAndJobgradeMustInput(DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        // Both basedata values are read into longs and compared with 0 below.
        long joblevel = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "joblevel");
        long jobgrade = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "jobgrade");
        // Fails only when both are 0. For example, joblevel 0 with jobgrade 5 passes, while 0 with
        // 0 appends the message.
        if (joblevel == 0 && jobgrade == 0) {
            errorMsgBuilder.append(ResManager.loadKDString("职级和职等至少填一个。", "HrpiEmpjobrelGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
    }
}
