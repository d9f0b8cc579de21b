package kd.hrmp.hrpi.business.domian.service.generic.validate;

import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;

/**
 * hrpi-人员通用信息的校验服务接口
 **/
public interface IPersonGenericValidateService {

    /**
     * 专门校验服务
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void validate(String subEntityNumber, IPersonGenericContext<?> personGenericContext);
}
