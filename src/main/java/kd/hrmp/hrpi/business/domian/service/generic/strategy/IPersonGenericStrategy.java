package kd.hrmp.hrpi.business.domian.service.generic.strategy;

import kd.hrmp.hrpi.business.domian.service.generic.rule.IPersonGenericRuleService;
import kd.hrmp.hrpi.business.domian.service.generic.validate.IPersonGenericValidateService;

/**
 * hrpi-人员通用信息策略接口
 **/
public interface IPersonGenericStrategy {

    /**
     * 获取参数校验服务接口
     *
     * @return 校验服务接口
     */
    IPersonGenericValidateService getPersonGenericValidateService();

    /**
     * 获取业务执行服务接口
     *
     * @return 规则执行服务接口
     */
    IPersonGenericRuleService getPersonGenericRuleService();


}
