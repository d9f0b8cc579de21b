/*
 * A rule whose set step writes the manual-code marker through FixedPersonGenericCodeRule and whose
 * three-argument update only logs. Because of that, marked objects keep the marker unless a caller
 * uses the four-argument update. That overload delegates to DefaultPersonGenericCodeRule with the
 * caller's consumer.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.coderule;

import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.domian.service.generic.coderule.IPersonGenericCodeRule;

/**
 * @Description 编码规则：设置编码时使用手工编码标识，无回调的更新不做处理
 */
public class HrpiDepempGenericCodeRule implements IPersonGenericCodeRule {

    private static final Log LOGGER = LogFactory.getLog(HrpiDepempGenericCodeRule.class);

     public static HrpiDepempGenericCodeRule getInstance() {
        return HrpiDepempGenericCodeRule.Holder.INSTANCE;
    }

       private static class Holder {
        static final HrpiDepempGenericCodeRule INSTANCE =  new HrpiDepempGenericCodeRule();
    }
    @Override
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        LOGGER.info("PersonGenericService ==> HrpiDepempGenericCodeRule#getNumbersAndSet {} ", entityNumber);
        FixedPersonGenericCodeRule.getInstance().getNumbersAndSet(entityNumber, dyColl, numberFieldName);
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        // Nothing is generated or saved here, so objects keep whatever the set step gave them. The
        // log label spells the class name differently from the other methods.
        LOGGER.info("PersonGenericService ==> HrpiDepEmpGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName, Consumer<Map<Long, String>> consumer) {
        LOGGER.info("PersonGenericService ==> HrpiDepempGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        // Only objects whose field equals FIXED_NUMBER receive generated numbers, and the
        // id-to-number map goes to the given consumer.
        DefaultPersonGenericCodeRule.getInstance().getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, consumer);
    }
}
