/*
 * Validation service for components without time periods. dbValidate and specialValidate only
 * write a debug log, so no database or cross-row checks run here, and all other validation comes
 * from AbstractPersonGenericSaveValidateService. getInstance returns a single shared instance
 * through a lazily loaded Holder class.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * @description 非时间段类组件的处理，直接使用该服务类即可
 */
public class PersonGenericSaveNonTimeValidateServiceImpl extends AbstractPersonGenericSaveValidateService {
    private static final Log LOGGER = LogFactory.getLog(PersonGenericSaveNonTimeValidateServiceImpl.class);

    /**
     * The nested Holder is loaded on the first call, and JVM class initialisation creates the
     * instance once.
     */
    public static PersonGenericSaveNonTimeValidateServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final PersonGenericSaveNonTimeValidateServiceImpl INSTANCE = new PersonGenericSaveNonTimeValidateServiceImpl();
    }

    @Override
    protected void dbValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericSaveNonTimeValidateServiceImpl#dbValidate {}", entityNumber);
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericSaveNonTimeValidateServiceImpl#specialValidate {}", entityNumber);
    }
}
