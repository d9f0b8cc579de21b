package kd.hrmp.hrpi.business.domian.service.generic.execute;

import java.util.List;
import java.util.Map;

/**
 * hrpi-人员通用信息业务规则执行接口
 */
public interface IPersonGenericExecuteService {
    /**
     * 执行
     */
    void execute();

    /**
     * 返回执行结果
     *
     * @return 结果 - 具体结果根据不同场景定制
     */
    Map<String, Object> result();

    /**
     * 自定义业务规则节点
     */
    interface Executor {
        /**
         * 初始化方法
         */
        void doInit();

        /**
         * 核心执行（业务处理）
         *
         * @param subEntityNumbers 目标实体
         */
        void doExecutor(List<String> subEntityNumbers);

        /**
         * 执行完成执行（提交流程事件处理）
         *
         * @param subEntityNumbers 目标实体
         */
        void afterExecute(List<String> subEntityNumbers);

        /**
         * 回滚后执行（业务处理回滚）
         *
         * @param subEntityNumbers 目标实体
         */
        void afterRollbackExecute(List<String> subEntityNumbers);
       /**
        * 销毁方法
        */
        void doDestory();
    }
}
