/*
 * A save rule for entities without time-based versioning that adds no logic of its own. Each
 * overridden hook only writes a debug log line with the entity number. Whatever work such a save
 * does comes from the steps AbstractPersonGenericSaveRuleService supplies and does not override
 * here, such as commonRuleExecute. A single shared instance is served through the holder-class
 * idiom.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

public class PersonGenericSaveRuleNonTimeService extends AbstractPersonGenericSaveRuleService {
    private static final Log LOGGER = LogFactory.getLog(PersonGenericSaveRuleNonTimeService.class);

    /**
     * Lazy, thread-safe singleton: Holder is initialised by the JVM on the first call.
     */
    public static PersonGenericSaveRuleNonTimeService getInstance() {
        return PersonGenericSaveRuleNonTimeService.Holder.INSTANCE;
    }

    private static class Holder {
        static final PersonGenericSaveRuleNonTimeService INSTANCE = new PersonGenericSaveRuleNonTimeService();
    }

    /**
     * Needs no per-entity data, so this hook only logs.
     */
    @Override
    public void initData(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#initData {}", entityNumber);
    }

    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericSaveRuleNonTimeService#initRuleExecute {}", entityNumber);
    }

    /**
     * Unlike the time-based rule, no business start or end dates are set here; each remaining hook
     * is log-only.
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleNonTimeService#customRuleExecute {}", entityNumber);
    }

    @Override
    protected void specialExceptionRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleNonTimeService#specialExceptionRuleExecute {}", entityNumber);
    }

    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleNonTimeService#afterRuleExecute {}", entityNumber);
    }

    @Override
    protected void afterRollbackRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleNonTimeService#afterRollbackRuleExecute {}", entityNumber);
    }
}
