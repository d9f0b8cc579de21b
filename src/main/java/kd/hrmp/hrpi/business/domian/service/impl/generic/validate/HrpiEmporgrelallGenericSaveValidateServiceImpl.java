/*
 * Supplies one lazily created validator for its entity that adds no checks of its own. Every rule
 * comes from PersonGenericSaveTimeValidateServiceImpl, reached through getInstance.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @ClassName HrpiEmporgrelallGenericSaveValidateServiceImpl
 */
public class HrpiEmporgrelallGenericSaveValidateServiceImpl extends PersonGenericSaveTimeValidateServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmporgrelallGenericSaveValidateServiceImpl.class);

    public static HrpiEmporgrelallGenericSaveValidateServiceImpl getInstance() {
        return HrpiEmporgrelallGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    /**
     * Holder defers creating the instance until getInstance first runs.
     */
    private static class Holder {
        static final HrpiEmporgrelallGenericSaveValidateServiceImpl INSTANCE = new HrpiEmporgrelallGenericSaveValidateServiceImpl();
    }
}
