/*
 * Default validator: keeps the inherited row checks and adds nothing, since dbValidate only writes
 * a debug log and specialValidate is empty. PersonGenericStrategy starts with this singleton as
 * its validation service.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * 默认的校验
 *
 */
public class DefaultPersonGenericSaveValidateServiceImpl extends AbstractPersonGenericSaveValidateService {

    private static final Log LOGGER = LogFactory.getLog(DefaultPersonGenericSaveValidateServiceImpl.class);

    /**
     * Returns the instance built when the Holder class is first initialized, which the JVM does
     * lazily and once per class loader.
     */
    public static DefaultPersonGenericSaveValidateServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 通过Holder机制获取实例
     */
    private static class Holder {
        static final DefaultPersonGenericSaveValidateServiceImpl INSTANCE = new DefaultPersonGenericSaveValidateServiceImpl();
    }

    @Override
    protected void dbValidate(String entityNumber,
                              DynamicObjectCollection dyColl,
                              IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // No duplicate check against the database is made; only the entity number is logged.
        LOGGER.debug("PersonGenericService ==> DefaultPersonGenericValidateServiceImpl#dbValidate {}", entityNumber);
    }

    @Override
    protected void specialValidate(String entityNumber,
                                   DynamicObjectCollection dyColl,
                                   IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 特殊校验
    }

}
