/*
 * Chooses the number-rule implementation for a save batch and wraps it, so that validation-only
 * runs never update numbers and threaded runs update numbers on a shared thread pool. Each
 * getInstance call builds a fresh wrapper that copies the operation type and thread flag from the
 * context. The wrapped rule comes from the entity map, the caller map or the argument, except that
 * VALIDATE always gets the fixed rule. getNumbersAndSet always passes straight through. Both
 * getNumbersAndUpdate forms return early for VALIDATE and otherwise run the rule synchronously or
 * as a pool task.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.domian.service.generic.coderule.IPersonGenericCodeRule;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.DefaultPersonGenericCodeRule;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.FixedPersonGenericCodeRule;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.HrpiDepempGenericCodeRule;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.HrpiEmpentrelGenericCodeRule;
import kd.hrmp.hrpi.business.domian.service.impl.generic.coderule.HrpiLaborRelRecordGenericCodeRule;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * 简介 IPersonGeneric编码规则工厂
 */
public class PersonGenericCodeRuleFactory implements IPersonGenericCodeRule {

    /** 日志工具监测服务效果 */
    private static final Log LOGGER = LogFactory.getLog(PersonGenericCodeRuleFactory.class);
    /** 核心线程数量 */
    protected static final int CORE_THREAD = Runtime.getRuntime().availableProcessors();
    /** 最大线程数量 */
    protected static final int MAX_THREAD = CORE_THREAD * 10;
    /** 线程池 */
    protected static final ThreadPool THREAD_POOL =
            ThreadPools.newCachedThreadPool("PersonGenericCodeRuleFactory-Thread", CORE_THREAD, MAX_THREAD, "hr");
    /** 实体与编码规则映射 */
    private static final Map<String, IPersonGenericCodeRule> ENTITY_CODERULE_MAP = new HashMap<>(16);
    /** 调用方与编码规则映射 */
    private static final Map<String, IPersonGenericCodeRule> CODERULE_MAP = new HashMap<>(16);
    /** 编码规则 */
    private IPersonGenericCodeRule personGenericCodeRule;
    /** 多线程 */
    boolean useThread;
    /** 操作类型 */
    private PersonGenericOperateTypeEnums operateTypeEnums;

    static {
        //部门任职编码规则
        ENTITY_CODERULE_MAP.put("hrpi_depemp", HrpiDepempGenericCodeRule.getInstance());
        //劳动关系记录编码规则
        ENTITY_CODERULE_MAP.put("hrpi_laborrelrecord", HrpiLaborRelRecordGenericCodeRule.getInstance());
        //雇佣关系编码规则
        ENTITY_CODERULE_MAP.put("hrpi_empentrel", HrpiEmpentrelGenericCodeRule.getInstance());
        //系统初始化
        CODERULE_MAP.put("initialize", FixedPersonGenericCodeRule.getInstance());
        //hpfs使用默认编码规则
        CODERULE_MAP.put("hpfs", DefaultPersonGenericCodeRule.getInstance());
    }

    /**
     * Private so that instances come only from the getInstance methods, each of which fills every
     * field before returning.
     */
    private PersonGenericCodeRuleFactory() {
    }

    /**
     * Looks up the rule by entity number. Only the three entity numbers registered in the static
     * block are found. Any other number under a non-VALIDATE operation is logged and rejected with
     * a business exception naming the entity.
     */
    public static IPersonGenericCodeRule getInstance(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber) {
        PersonGenericCodeRuleFactory personGenericCodeRuleFactory = new PersonGenericCodeRuleFactory();
        personGenericCodeRuleFactory.operateTypeEnums = personGenericContext.getOperateTypeEnums();
        personGenericCodeRuleFactory.useThread = personGenericContext.isUseThread();
        // Validation-only runs bypass the entity lookup entirely, so an unregistered entity number
        // does not fail here under VALIDATE.
        if (PersonGenericOperateTypeEnums.VALIDATE == personGenericCodeRuleFactory.operateTypeEnums) {
            personGenericCodeRuleFactory.personGenericCodeRule = FixedPersonGenericCodeRule.getInstance();
        } else {
            IPersonGenericCodeRule personGenericCodeRule = ENTITY_CODERULE_MAP.get(entityNumber);
            if (HRObjectUtils.isEmpty(personGenericCodeRule)) {
                LOGGER.error("PersonGenericService ==> PersonGenericCodeRuleFactory#getInstance the entityNumber: {} has not coreRule.", entityNumber);
                throw new KDBizException(String.format(ResManager.loadKDString("实体“%s”不存在编码规则服务，请检查。", "PersonGenericCodeRuleFactory_0", "hrmp-hrpi-business", new Object[0]), entityNumber));
            }
            personGenericCodeRuleFactory.personGenericCodeRule = personGenericCodeRule;
        }
        return personGenericCodeRuleFactory;
    }

    /**
     * Selects the rule by the caller recorded on the save entity. The initialization caller gets
     * the fixed rule, while the hpfs caller and any unmapped or null caller fall back to the
     * default rule. This overload therefore never throws for a missing mapping.
     */
    public static IPersonGenericCodeRule getInstance(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        String caller = personGenericContext.getPersonGenericEntity().getCaller();
        PersonGenericCodeRuleFactory personGenericCodeRuleFactory = new PersonGenericCodeRuleFactory();
        personGenericCodeRuleFactory.operateTypeEnums = personGenericContext.getOperateTypeEnums();
        personGenericCodeRuleFactory.useThread = personGenericContext.isUseThread();
        if (PersonGenericOperateTypeEnums.VALIDATE == personGenericCodeRuleFactory.operateTypeEnums) {
            personGenericCodeRuleFactory.personGenericCodeRule = FixedPersonGenericCodeRule.getInstance();
        } else {
            personGenericCodeRuleFactory.personGenericCodeRule = CODERULE_MAP.getOrDefault(caller, DefaultPersonGenericCodeRule.getInstance());
        }
        return personGenericCodeRuleFactory;
    }

    /**
     * Wraps a rule supplied by the caller, which is used as given except under VALIDATE, where the
     * fixed rule replaces it.
     */
    public static IPersonGenericCodeRule getInstance(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, IPersonGenericCodeRule personGenericCodeRule) {
        PersonGenericCodeRuleFactory personGenericCodeRuleFactory = new PersonGenericCodeRuleFactory();
        personGenericCodeRuleFactory.operateTypeEnums = personGenericContext.getOperateTypeEnums();
        personGenericCodeRuleFactory.useThread = personGenericContext.isUseThread();
        if (PersonGenericOperateTypeEnums.VALIDATE == personGenericCodeRuleFactory.operateTypeEnums) {
            personGenericCodeRuleFactory.personGenericCodeRule = FixedPersonGenericCodeRule.getInstance();
        } else {
            personGenericCodeRuleFactory.personGenericCodeRule = personGenericCodeRule;
        }
        return personGenericCodeRuleFactory;
    }

    @Override
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        // Delegated even under VALIDATE; in that case the wrapped rule is the fixed one chosen at
        // construction.
        personGenericCodeRule.getNumbersAndSet(entityNumber, dyColl, numberFieldName);
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        // Validation-only runs return before touching the rule, so no numbers are updated for
        // them.
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums) {
            LOGGER.info("PersonGenericService ==> PersonGenericCodeRuleFactory#getNumbersAndUpdate {} is validateOnly.", entityNumber);
            return;
        }
        // With threading on, the update is queued on the shared pool together with the current
        // request context. The pool has core threads equal to the processor count and a maximum of
        // ten times that, for example 8 and 80. This method returns before the numbers are
        // written, so callers must not assume dyColl is updated when it returns.
        if (useThread) {
            //异步处理
            THREAD_POOL.execute(() -> {
                personGenericCodeRule.getNumbersAndUpdate(entityNumber, dyColl, numberFieldName);
                LOGGER.info("PersonGenericService ==> PersonGenericCodeRuleFactory#getNumbersAndUpdate {} thread isDone.", entityNumber);
            }, RequestContext.get());
        } else {
            //同步处理
            personGenericCodeRule.getNumbersAndUpdate(entityNumber, dyColl, numberFieldName);
            // On the synchronous path the update has finished before this log line and before the
            // method returns.
            LOGGER.info("PersonGenericService ==> PersonGenericCodeRuleFactory#getNumbersAndUpdate {} isDone.", entityNumber);
        }
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName, Consumer<Map<Long, String>> consumer) {
        // Same flow as the three-argument form, with the consumer also passed to the wrapped rule.
        // When threading is on, any callback the rule makes therefore runs on a pool thread after
        // this method has returned.
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums) {
            LOGGER.info("PersonGenericService ==> PersonGenericCodeRuleFactory#getNumbersAndUpdate {} is validateOnly.", entityNumber);
            return;
        }
        if (useThread) {
            //异步处理
            THREAD_POOL.execute(() -> {
                personGenericCodeRule.getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, consumer);
                LOGGER.info("PersonGenericService ==> PersonGenericCodeRuleFactory#getNumbersAndUpdate {} thread isDone.", entityNumber, consumer);
            }, RequestContext.get());
        } else {
            //同步处理
            personGenericCodeRule.getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, consumer);
            LOGGER.info("PersonGenericService ==> PersonGenericCodeRuleFactory#getNumbersAndUpdate {} isDone.", entityNumber, consumer);
        }
    }
}
