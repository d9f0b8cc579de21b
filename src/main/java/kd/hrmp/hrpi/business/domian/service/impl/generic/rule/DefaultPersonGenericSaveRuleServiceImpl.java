/*
 * A no-op implementation of the generic person save-rule hooks. Each hook, from initData through
 * afterRollbackRuleExecute, only writes a debug log line with the entity number and leaves the
 * data collection and the context unchanged. A single instance is shared through a holder class,
 * so callers reach it only via getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * 人员标准入给具体实体赋值 - 默认业务规则实现
 */
public class DefaultPersonGenericSaveRuleServiceImpl extends AbstractPersonGenericSaveRuleService {

    /**
     * Used only for debug-level tracing of which hook ran for which entity.
     */
    private static final Log LOGGER = LogFactory.getLog(DefaultPersonGenericSaveRuleServiceImpl.class);

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private DefaultPersonGenericSaveRuleServiceImpl() {
    }

    /**
     * The holder class is initialised on the first call, which creates the single instance lazily;
     * JVM class-initialisation rules make that creation happen once even under concurrent calls.
     */
    public static DefaultPersonGenericSaveRuleServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 实体初始化
     *
     * @param entityNumber        待处理实体编码
     * @param personGenericContext 上下文信息
     */
    @Override
    public void initData(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        // No per-entity state is prepared; the call only records the entity number.
        LOGGER.debug("PersonGenericService ==> PersonGenericRuleTimeService#initData {}", entityNumber);
    }

    /**
     * 默认字段初始化
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // Default fields are not filled; dyColl is passed on exactly as received.
        LOGGER.debug("PersonGenericService ==> DefaultPersonGenericSaveRuleServiceImpl#initRuleExecute {}", entityNumber);
    }

    /**
     * 初始化自定义赋值
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                     IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // No custom values are assigned here.
        LOGGER.debug("PersonGenericService ==> DefaultPersonGenericSaveRuleServiceImpl#customRuleExecute {}", entityNumber);
    }

    /**
     * 特殊规则处理
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    protected void specialExceptionRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                               IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // Special-case rules do nothing by default.
        LOGGER.debug("PersonGenericService ==> DefaultPersonGenericSaveRuleServiceImpl#specialExceptionRuleExecute {}", entityNumber);
    }


    /**
     * 任意字段赋值规则处理
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                    IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // No field is reassigned after the main rules run.
        LOGGER.debug("PersonGenericService ==> DefaultPersonGenericSaveRuleServiceImpl#afterRuleExecute {}", entityNumber);
    }

    /**
     * 回滚后规则处理
     *
     * @param entityNumber         实体
     * @param dyColl               实体数据
     * @param personGenericContext 上下文信息
     */
    @Override
    protected void afterRollbackRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                            IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // Nothing is undone after a rollback, because none of the other hooks changed anything.
        LOGGER.debug("PersonGenericService ==> DefaultPersonGenericSaveRuleServiceImpl#afterRollbackRuleExecute {}", entityNumber);
    }


    /**
     * Holder idiom: INSTANCE is built when Holder is first touched, not when the outer class
     * loads.
     */
    private static class Holder {
        static final DefaultPersonGenericSaveRuleServiceImpl INSTANCE = new DefaultPersonGenericSaveRuleServiceImpl();
    }

}
