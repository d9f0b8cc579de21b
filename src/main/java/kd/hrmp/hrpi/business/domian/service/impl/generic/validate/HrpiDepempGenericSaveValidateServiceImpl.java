/*
 * Adds only a lazily created shared instance, reached through getInstance, to the checks inherited
 * from PersonGenericSaveTimeValidateServiceImpl.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HrpiDepempGenericSaveValidateServiceImpl
 *
 */
public class HrpiDepempGenericSaveValidateServiceImpl extends PersonGenericSaveTimeValidateServiceImpl  {

    private static final Log LOGGER = LogFactory.getLog(HrpiDepempGenericSaveValidateServiceImpl.class);

    /**
     * 通过Holder拿到单例对象
     *
     * @return --
     */
    public static HrpiDepempGenericSaveValidateServiceImpl getInstance() {
        // Holder is initialized on the first call, so the instance is built once.
        return Holder.INSTANCE;
    }

    /**
     * 单例方式获取实例
     */
    private static class Holder {
        static final HrpiDepempGenericSaveValidateServiceImpl INSTANCE = new HrpiDepempGenericSaveValidateServiceImpl();
    }

}
