/*
 * Defines the manual-code marker FIXED_NUMBER and writes it, in memory only, into number fields
 * that are empty or hold a non-string value. The marker is the signal that the update paths look
 * for: both update methods here log and then delegate to DefaultPersonGenericCodeRule, which
 * replaces marked values with generated numbers. A single instance is reached through a holder
 * class, as in the default rule.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.coderule;

import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.coderule.IPersonGenericCodeRule;

import org.apache.commons.lang.time.StopWatch;

/**
 * @Description 手工编码规则：编码为空时设置为手工编码标识
 */

public class FixedPersonGenericCodeRule implements IPersonGenericCodeRule {

    private static final Log LOGGER = LogFactory.getLog(FixedPersonGenericCodeRule.class);

    public static FixedPersonGenericCodeRule getInstance() {
        return FixedPersonGenericCodeRule.Holder.INSTANCE;
    }

    private static class Holder {
        static final FixedPersonGenericCodeRule INSTANCE = new FixedPersonGenericCodeRule();
    }

    /**
     * DefaultPersonGenericCodeRule and HrpiEmpentrelGenericCodeRule compare stored numbers to this
     * value by equality. Changing it would stop them recognising values that were saved with the
     * old marker.
     */
    public static final String FIXED_NUMBER = "FIXED_NUMBER";

    /**
     * 给编码字段批量赋值为手工编码标识，不做持久化。
     */
    @Override
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        // Timing is done in a finally block, so the log line is written even if reading or setting
        // a field throws.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            // Null values, empty strings and non-string values are replaced; a non-empty string is
            // kept.
            for (DynamicObject dynamicObject : dyColl) {
                Object objNumber = dynamicObject.get(numberFieldName);
                if (objNumber instanceof String) {
                    String number = (String) objNumber;
                    if (HRStringUtils.isEmpty(number)) {
                        dynamicObject.set(numberFieldName, FIXED_NUMBER);
                    }
                } else {
                    // 非字符串类型的编码值
                    dynamicObject.set(numberFieldName, FIXED_NUMBER);
                }

            }

        } finally {
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> FixedPersonGenericCodeRule#getNumbersAndSet {} time is: {} ms.", entityNumber, stopWatch.getTime());
        }

    }

    /**
     * 该方法会给编码字段赋值，并传递至数据层进行剩余业务的处理
     */
    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        LOGGER.info("PersonGenericService ==> FixedPersonGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        // Only objects already carrying the marker get numbers, because the default rule filters
        // on FIXED_NUMBER.
        DefaultPersonGenericCodeRule.getInstance().getNumbersAndUpdate(entityNumber, dyColl, numberFieldName);
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName, Consumer<Map<Long, String>> consumer) {
        LOGGER.info("PersonGenericService ==> FixedPersonGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        // The caller's consumer is passed through unchanged, so what happens to the generated
        // numbers is entirely the caller's choice.
        DefaultPersonGenericCodeRule.getInstance().getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, consumer);
    }
}
