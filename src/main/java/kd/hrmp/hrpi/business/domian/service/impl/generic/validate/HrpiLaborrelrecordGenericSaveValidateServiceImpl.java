/*
 * Provides one lazily created validator for its entity that relies entirely on the checks
 * inherited from PersonGenericSaveTimeValidateServiceImpl.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @ClassName HrpiLaborrelrecordGenericSaveValidateServiceImpl
 */
public class HrpiLaborrelrecordGenericSaveValidateServiceImpl extends PersonGenericSaveTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiLaborrelrecordGenericSaveValidateServiceImpl.class);

    public static HrpiLaborrelrecordGenericSaveValidateServiceImpl getInstance() {
        return HrpiLaborrelrecordGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    /**
     * Holder is initialized only on the first getInstance call, which gives a single shared
     * instance.
     */
    private static class Holder {
        static final HrpiLaborrelrecordGenericSaveValidateServiceImpl INSTANCE = new HrpiLaborrelrecordGenericSaveValidateServiceImpl();
    }
}
