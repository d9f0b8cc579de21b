package kd.hrmp.hrpi.business.domian.service.generic.rule;

import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/**
 * hrpi-人员通用信息规则服务接口
 **/
public interface IPersonGenericRuleService {

    /**
     * 初始化数据，调整初始化数据，比如从库里加载完数据后，需要调整对应状态等
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void initData(String subEntityNumber, IPersonGenericContext<?> personGenericContext);

    /**
     * 初始化规则，指规则数据加载（例如限制至少生效一条数据的业务，需要加载所有对应的数据）
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void initRuleExecute(String subEntityNumber, IPersonGenericContext<?> personGenericContext);

    /**
     * 排除规则,有一些数据不参与规则计算，先将其排除掉
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void filterRuleExecute(String subEntityNumber, IPersonGenericContext<?> personGenericContext);

    /**
     * 普通规则执行，该方法执行不会抛出异常
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void specialRuleExecute(String subEntityNumber, IPersonGenericContext<?> personGenericContext);

    /**
     * 需要抛出异常的规则执行，该方法执行会抛出异常
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void specialExceptionRuleExecute(String subEntityNumber, IPersonGenericContext<?> personGenericContext);

    /**
     * 规则执行之后的操作，主要是规则执行之后涉及的数据更新等操作
     *
     * @param subEntityNumber      数据对应的子实体编码
     * @param personGenericContext 操作内容
     */
    void afterRuleExecute(String subEntityNumber, IPersonGenericContext<?> personGenericContext);

    /**
     * 规则执行之后失败的回滚操作，主要是回滚规则执行之后数据库真实更新的数据
     *
     * @param subEntityNumber                                                 数据对应的子实体编码
     * @param personGenericContext                                            操作内容
     */
    void afterRollbackRuleExecute(String subEntityNumber, PersonGenericContext<PersonGenericSaveEntity> personGenericContext);
}
