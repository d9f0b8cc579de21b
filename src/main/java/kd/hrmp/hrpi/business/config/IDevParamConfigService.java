package kd.hrmp.hrpi.business.config;

import kd.hrmp.hrpi.business.config.impl.DevParamConfigServiceImpl;

/**
 * @description:查询启动参数
 */
public interface IDevParamConfigService {


    /**
     * Returns the shared, lazily created DevParamConfigServiceImpl instance.
     */
    static IDevParamConfigService getInstance() {
        return DevParamConfigServiceImpl.getInstance();
    }

    /**
    *@Description 查询业务键对应的值
    *@Param [businessKey] 业务键
    *@return java.lang.String 业务键对应的值
    */
    String queryBusinessValueByBusinessKey(String businessKey);
}
