/*
 * Runs a batch discard by passing the prepared context to the discard data-operate service, timing
 * the run and logging the milliseconds taken. The response is built by the inherited result from
 * the context state left after execute.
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
 * 简介 人事信息业务中台批量作废服务
 */
public class PersonGenericExecuteDiscardBatchServiceImpl extends AbstractPersonGenericExecuteService {

    /** 日志工具监测服务效果 */
    private static final Log LOGGER = LogFactory.getLog(PersonGenericExecuteDiscardBatchServiceImpl.class);

    public PersonGenericExecuteDiscardBatchServiceImpl(boolean useThread){
        // Creates the strategy map before the builder preloads one strategy per entity number into
        // it.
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
            // The split is logged only on normal completion. The finally block stops the watch and
            // logs the total even if the operation throws.
            stopWatch.split();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteDiscardBatchServiceImpl#execute buildDataAndOperate time is: {} ms.", stopWatch.getSplitTime());
        }finally {
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> PersonGenericExecuteDiscardBatchServiceImpl#execute time is: {} ms.", stopWatch.getTime());
        }
    }

    /**
     * 构造数据DataAndOperate
     */
    private void buildDataAndOperate() {
        IPersonGenericDataOperateService personGenericDataOperateService = getPersonGenericDataOperateService();
        // Throws a business exception before any work if no data-operate service was set.
        if (HRObjectUtils.isEmpty(personGenericDataOperateService)) {
            throw new KDBizException(ResManager.loadKDString("数据操作类不存在。", "PersonGenericExecuteDiscardBatchServiceImpl_0", "hrmp-hrpi-business", new Object[0]));
        }
        //必须全部成功标志
        boolean mustAllSuccess = context.getPersonGenericEntity().isMustAllSuccess();
        // Writes unless all records must succeed and failures are already recorded. For example,
        // mustAllSuccess true plus one failed row means no write, and result then reports failure.
        if (!mustAllSuccess || !context.hasFailData()) {
            //构造数据&数据操作
            personGenericDataOperateService.buildDataAndOperate(context);
        }
    }

    /**
     * 执行结果
     */
    @Override
    public Map<String, Object> result(){
        return super.result();
    }
}
