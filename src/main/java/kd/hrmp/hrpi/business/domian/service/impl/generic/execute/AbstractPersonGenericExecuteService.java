/*
 * Base for the batch executors: it holds the shared context, a map of strategies keyed by entity
 * number, and the data-operate service, and it turns the context's outcome into the response map.
 * Subclasses create the map and set useThread in their constructors. The builder then sets the
 * context, preloads strategies and sets the data-operate service before execute is called. result
 * reads only context state, so it reflects whatever execute recorded there.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.execute;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.generic.strategy.IPersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericStrategyFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

/**
 * 简介 人事信息业务中台(批量增删改)执行器抽象服务
 */
public abstract class AbstractPersonGenericExecuteService implements IPersonGenericExecuteService {

    /**
     * 多线程标志
     */
    protected boolean useThread;

    /**
     * 上下文
     */
    protected IPersonGenericContext<?> context;

    /**
     * 业务策略接口
     */
    protected Map<String, IPersonGenericStrategy> personGenericStrategyServiceMap;

    /**
     * 数据操作类
     */
    protected IPersonGenericDataOperateService personGenericDataOperateService;

    /**
     * 添加业务策略服务
     *
     * @param entityNumber         实体编码
     * @param personGenericStrategy 策略服务
     */
    public void putPersonGenericStrategyService(String entityNumber, IPersonGenericStrategy personGenericStrategy) {
        // Replaces any strategy already stored under the same entity number. The map must already
        // have been created by the subclass constructor, or this put cannot run.
        personGenericStrategyServiceMap.put(entityNumber, personGenericStrategy);
    }

    /**
     * 获取业务策略服务
     *
     * @param entityNumber 实体编码
     * @return IPersonGenericStrategy 策略接口
     */
    public IPersonGenericStrategy getPersonGenericStrategyService(String entityNumber) {
        IPersonGenericStrategy personGenericStrategy = personGenericStrategyServiceMap.get(entityNumber);
        // A missing entry is fetched lazily from the strategy factory using the operation type
        // held in the context. The context must therefore be set first, and the fetched strategy
        // is cached so later calls for that entity skip the factory.
        if (HRObjectUtils.isEmpty(personGenericStrategy)) {
            personGenericStrategy = PersonGenericStrategyFactory.getInstance()
                    .getPersonGenericStrategy(entityNumber, this.context.getOperateTypeEnums());
            putPersonGenericStrategyService(entityNumber, personGenericStrategy);
        }
        return personGenericStrategy;
    }

    /**
     * 设置数据操作
     *
     * @param personGenericDataOperateService 数据入库接口
     */
    public void setPersonGenericDataOperateService(IPersonGenericDataOperateService personGenericDataOperateService) {
        this.personGenericDataOperateService = personGenericDataOperateService;
    }

    /**
     * 获取上下文
     *
     */
    public IPersonGenericContext<?> getContext() {
        return this.context;
    }

    /**
     * 设置上下文
     *
     */
    public void setContext(IPersonGenericContext<?> context) {
        this.context = context;
    }

    /**
     * 获取数据入库接口
     */
    public IPersonGenericDataOperateService getPersonGenericDataOperateService() {
        return this.personGenericDataOperateService;
    }

    /**
     * 执行结果
     */
    @Override
    public Map<String, Object> result() {
        // 获取结果集
        List<Map<String, Object>> data = context.getResultData();
        // Any failed record turns the whole response into a failure that carries both the result
        // rows and the error infos. Otherwise only the rows are returned, as a success.
        if (context.hasFailData()) {
            // 获取错误信息
            List<Map<String, Object>> errorInfos = context.getErrorInfos();
            return PersonGenericResult.fail(data, errorInfos);
        }
        return PersonGenericResult.ok(data);
    }
}
