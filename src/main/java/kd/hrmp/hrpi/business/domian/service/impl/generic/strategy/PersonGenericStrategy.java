/*
 * Holds the two services used for a generic person save, a validation service and a rule service.
 * Both start as the default singletons, are handed out through the getters and can be replaced
 * through chaining setters. getInstance always returns one lazily created shared object, so a
 * setter call changes the services that every later caller receives.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.strategy;

import kd.hrmp.hrpi.business.domian.service.generic.rule.IPersonGenericRuleService;
import kd.hrmp.hrpi.business.domian.service.generic.strategy.IPersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.generic.validate.IPersonGenericValidateService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.DefaultPersonGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.DefaultPersonGenericSaveValidateServiceImpl;

/**
 * 数据操作通用类, 可根据实际情况进行扩展
 *
 */
public class PersonGenericStrategy implements IPersonGenericStrategy {

    /**
     * 默认通用的校验服务
     */
    private IPersonGenericValidateService personGenericValidateService = DefaultPersonGenericSaveValidateServiceImpl.getInstance();
    /**
     * 默认通用的规则服务
     */
    private IPersonGenericRuleService personGenericRuleService = DefaultPersonGenericSaveRuleServiceImpl.getInstance();

    /**
     * 单例
     */
    private volatile static PersonGenericStrategy INSTANCE;

    /**
     * 双重检索单例的方式获取 通用功能类
     *
     * @return --
     */
    public static PersonGenericStrategy getInstance() {
        // Double-checked locking: the unsynchronized read skips the lock once the instance exists,
        // and the volatile field makes the fully built object visible to other threads.
        if (null == INSTANCE) {
            synchronized (PersonGenericStrategy.class) {
                if (null == INSTANCE) {
                    INSTANCE = new PersonGenericStrategy();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public IPersonGenericValidateService getPersonGenericValidateService() {
        return this.personGenericValidateService;
    }

    @Override
    public IPersonGenericRuleService getPersonGenericRuleService() {
        return this.personGenericRuleService;
    }

    /**
     * Returns this so calls can be chained, e.g.
     * getInstance().setPersonGenericValidateService(v).setPersonGenericRuleService(r).
     */
    public PersonGenericStrategy setPersonGenericValidateService(IPersonGenericValidateService validateService) {
        this.personGenericValidateService = validateService;
        return this;
    }

    public PersonGenericStrategy setPersonGenericRuleService(IPersonGenericRuleService personGenericRuleService) {
        this.personGenericRuleService = personGenericRuleService;
        return this;
    }

}
