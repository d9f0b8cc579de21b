/*
 * Fills a number field on a batch of data objects from the platform code rule service, giving the
 * i-th returned number to the i-th object. getNumbersAndSet covers every object in the batch. If
 * anything in it throws, it logs the error and falls back to FixedPersonGenericCodeRule, which
 * writes the manual-code marker into blank fields. getNumbersAndUpdate picks only objects that
 * already hold that marker, gives them generated numbers, and hands an id-to-number map to a
 * consumer; the three-argument overload supplies updateCodeRule as that consumer. Each method logs
 * its elapsed milliseconds from a finally block.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.coderule.IPersonGenericCodeRule;

import org.apache.commons.lang.time.StopWatch;

/**
 * @Description 人员通用编码规则默认实现：通过编码规则服务生成编码
 *
 * <p>
 * 生成编码失败时，改用手工编码标识。
 */
public class DefaultPersonGenericCodeRule implements IPersonGenericCodeRule {

    private static final Log LOGGER = LogFactory.getLog(DefaultPersonGenericCodeRule.class);

    /**
     * The nested holder class creates the single instance the first time getInstance is called,
     * and JVM class initialisation makes that happen only once.
     */
    private static class Holder {
        static final DefaultPersonGenericCodeRule INSTANCE = new DefaultPersonGenericCodeRule();
    }

    public static DefaultPersonGenericCodeRule getInstance() {
        return DefaultPersonGenericCodeRule.Holder.INSTANCE;
    }

    @Override
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            // Numbers are applied by position, so objects beyond the end of the returned list keep
            // their current value.
            List<String> numbers = CodeRuleServiceHelper.getNumbers(entityNumber, new ArrayList<>(dyColl));
            for (int i = 0; i < numbers.size(); i++) {
                dyColl.get(i).set(numberFieldName, numbers.get(i));
            }
        } catch (Exception e) {
            LOGGER.error(String.format("PersonGenericService ==> DefaultPersonGenericCodeRule#getNumbersAndSet %s has error！", entityNumber),e);
            FixedPersonGenericCodeRule.getInstance().getNumbersAndSet(entityNumber,dyColl,numberFieldName);
        }finally {
            // Because this runs after the catch, the logged time includes any fallback work.
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> DefaultPersonGenericCodeRule#getNumbersAndSet {} time is: {} ms.", entityNumber, stopWatch.getTime());
        }

    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        // Delegates to the four-argument overload, using the interface's updateCodeRule to receive
        // the generated numbers.
        getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, (CodeRuleMap)-> updateCodeRule(entityNumber, CodeRuleMap));
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName, Consumer<Map<Long, String>> consumer) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        try {
            // Only objects whose field equals the marker are regenerated; objects that already
            // have real numbers are left alone.
            List<DynamicObject> fixedNumberCodeRuleDyList = dyColl.stream()
                    .filter(dy -> HRStringUtils.equals(dy.getString(numberFieldName), FixedPersonGenericCodeRule.FIXED_NUMBER))
                    .collect(Collectors.toList());
            // With no marked objects the consumer is never called, so it never receives an empty
            // map.
            if (CollectionUtils.isEmpty(fixedNumberCodeRuleDyList)) {
                return;
            }

            List<String> numbers = CodeRuleServiceHelper.getNumbers(entityNumber, fixedNumberCodeRuleDyList);
            Map<Long, String> codeRuleMap = new HashMap<>(fixedNumberCodeRuleDyList.size());

            // 设置编码字段
            for (int i = 0; i < numbers.size(); i++) {
                String codeRuleValue = numbers.get(i);
                DynamicObject dy = fixedNumberCodeRuleDyList.get(i);
                dy.set(numberFieldName, codeRuleValue);
                // The map is keyed by the object's "id"; if two objects share an id, the later
                // number replaces the earlier one.
                codeRuleMap.put(dy.getLong("id"), codeRuleValue);
            }

            // The consumer runs only after every field is set. There is no catch here, so a
            // service failure propagates to the caller instead of falling back.
            consumer.accept(codeRuleMap);

        } finally {
            stopWatch.stop();
            LOGGER.info("PersonGenericService ==> DefaultPersonGenericCodeRule#getNumbersAndUpdate {} time is: {} ms.", entityNumber, stopWatch.getTime());
        }

    }
}
