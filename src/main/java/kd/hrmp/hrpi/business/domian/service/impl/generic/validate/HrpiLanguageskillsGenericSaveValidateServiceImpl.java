/*
 * Provides a shared validator for its entity on top of
 * PersonGenericSaveNonTimeValidateServiceImpl, with the special-validation step reduced to a debug
 * log.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * @ClassName HrpiLanguageskillsGenericSaveValidateServiceImpl
 */
public class HrpiLanguageskillsGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiLanguageskillsGenericSaveValidateServiceImpl.class);

    public static HrpiLanguageskillsGenericSaveValidateServiceImpl getInstance() {
        return HrpiLanguageskillsGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    /**
     * Holder creates the single instance lazily, the first time getInstance reads it.
     */
    private static class Holder {
        static final HrpiLanguageskillsGenericSaveValidateServiceImpl INSTANCE = new HrpiLanguageskillsGenericSaveValidateServiceImpl();
    }

    /**
     * The override does not call super, so the parent's special validation is skipped for this
     * entity and no record errors are added at this step.
     */
    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiLanguageskillsGenericSaveValidateServiceImpl#specialValidate {}", entityNumber);
    }
}
