/*
 * Runs a batch delete by handing the prepared context to the delete data-operate service, timing
 * the run and logging the elapsed milliseconds. result is inherited unchanged, so the response
 * comes from whatever the context holds after execute.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.execute;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;

import org.apache.commons.lang.time.StopWatch;

/**
 * 简介 人事信息业务中台批量删除服务
 */
public class PersonGenericExecuteDeleteBatchServiceImpl extends AbstractPersonGenericExecuteService {

    /** 日志工具监测服务效果 */
    private static final Log LOGGER = LogFactory.getLog(PersonGenericExecuteDeleteBatchServiceImpl.class);

    public PersonGenericExecuteDeleteBatchServiceImpl(boolean useThread){
        // The strategy map must exist here, because the builder preloads strategies into it right
        // after construction.
        personGenericStrategyServiceMap = new HashMap<>(16);
        this.useThread = useThread;
    }

    @Override
    public void execute() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            //构造数据&数据操作
            buildDataAndOperate();
            // The split time is logged only when the operation returns normally. The finally block
            // still stops the watch and logs the total time when it throws.
            stopWatch.split();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteDeleteBatchServiceImpl#execute buildDataAndOperate time is: {} ms.", stopWatch.getSplitTime());
        }finally {
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteDeleteBatchServiceImpl#execute time is: {} ms.", stopWatch.getTime());
        }
    }

    /**
     * 构造数据DataAndOperate
     */
    private void buildDataAndOperate() {
        IPersonGenericDataOperateService personGenericDataOperateService = getPersonGenericDataOperateService();
        // Fails fast with a business exception instead of calling through a null service.
        if (HRObjectUtils.isEmpty(personGenericDataOperateService)) {
            throw new KDBizException(ResManager.loadKDString("数据操作类不存在。", "PersonGenericExecuteDeleteBatchServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
        //必须全部成功标志
        boolean mustAllSuccess = context.getPersonGenericEntity().isMustAllSuccess();
        // Skips writing only when every record must succeed and the context already holds
        // failures. For example, mustAllSuccess true with one failed row writes nothing, while
        // mustAllSuccess false always writes.
        if (!mustAllSuccess || !context.hasFailData()) {
            //构造数据&数据操作
            personGenericDataOperateService.buildDataAndOperate(context);
        }
    }

    /**
     *执行结果
     */
    @Override
    public Map<String, Object> result(){
        return super.result();
    }
}
