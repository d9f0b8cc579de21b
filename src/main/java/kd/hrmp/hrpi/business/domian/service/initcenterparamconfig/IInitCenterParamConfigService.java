/*
 * Declares lookups of configuration values held by the initialization center.
 */
package kd.hrmp.hrpi.business.domian.service.initcenterparamconfig;

public interface IInitCenterParamConfigService {

    /**
     * 根据传进来的参数，查询初始化中心的配置值
     */
    Object queryParamConfigOfInitCenter(String param);

    Boolean queryParamConfigOfEmpExp();
}
