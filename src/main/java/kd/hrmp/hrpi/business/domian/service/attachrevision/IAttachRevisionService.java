package kd.hrmp.hrpi.business.domian.service.attachrevision;

import java.util.Map;

/**
 * 附件修订业务service
 */
public interface IAttachRevisionService{
    /**
     * 根据附件修订生效配置获取相关字段
     * @param params 字段与字段的双向映射分录
     * @return
     */
    Map<String, Object> getFieldsFromReviseConfig(Map<String, Object> params);

    /**
     * 处理附件修订
     * @param params
     * @return
     */
    Map<String, Object> handlerAttachRevision(Map<String, Object> params);
}
