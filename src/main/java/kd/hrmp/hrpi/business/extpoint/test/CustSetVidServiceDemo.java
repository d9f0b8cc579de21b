/*
 * Sample ICustomUpdEmpposVid implementation whose two methods only write an info log line and
 * return true. The collection passed to executeBoidAndVid is never read.
 */
package kd.hrmp.hrpi.business.extpoint.test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;

/**
 * @desc: 设置业务主键版本
 */
public class CustSetVidServiceDemo implements ICustomUpdEmpposVid {
    private static final Log LOG = LogFactory.getLog(CustSetVidServiceDemo.class);


    /**
     * 异常处理任务设置版本信息
     */
    @Override
    public boolean updVidByTask() {
        LOG.info("===updVidByTask success===");
        return true;
    }

    /**
     * 导入设置版本信息
     */
    @Override
    public boolean executeBoidAndVid(DynamicObjectCollection dyColl) {
        LOG.info("===executeBoidAndVid success===");
        return true;
    }
}
