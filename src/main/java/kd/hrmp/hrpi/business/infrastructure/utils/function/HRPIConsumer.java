package kd.hrmp.hrpi.business.infrastructure.utils.function;

/**
 * 消费者接口
 */
@FunctionalInterface
public interface HRPIConsumer<R, O, T> {

    /**
     * 执行
     */
    void wrap(R one, O two, T three);

}
