package kd.hrmp.hrpi.business.domian.service.generic.dataoperate;

import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;

/**
 * hrpi-人员通用信息数据构建接口
 *
 */
public interface IPersonGenericDataOperateService {
    /**
     * @param personGenericContext 操作内容
     */
    boolean buildDataAndOperate(IPersonGenericContext<?> personGenericContext);
}
