/*
 * Provides the special validation step for its record type in the generic save flow.
 * specialValidate only writes the entity number to the debug log and never adds an error to the
 * context. A single instance comes from getInstance through the lazily loaded Holder class.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

/*
 * @Description 区域信息调用通用保存校验接口
 */
public class HrpiPerregionGenericSaveValidateServiceImpl extends PersonGenericSaveNonTimeValidateServiceImpl {
    private static final Log LOGGER = LogFactory.getLog(HrpiPerregionGenericSaveValidateServiceImpl.class);

    /**
     * Returns the one instance that Holder creates when it is first referenced.
     */
    public static HrpiPerregionGenericSaveValidateServiceImpl getInstance() {
        return HrpiPerregionGenericSaveValidateServiceImpl.Holder.INSTANCE;
    }

    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // No record in dyColl is inspected and nothing is written to personGenericContext, so this
        // step rejects no record.
        LOGGER.debug("PersonGenericService ==> HrpiPerregionGenericSaveValidateServiceImpl#specialValidate {}", entityNumber);
    }

    private static class Holder {
        static final HrpiPerregionGenericSaveValidateServiceImpl INSTANCE = new HrpiPerregionGenericSaveValidateServiceImpl();
    }
}
