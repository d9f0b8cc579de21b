/*
 * A labour relation record rule: the set step writes the manual-code marker through
 * FixedPersonGenericCodeRule. The three-argument update delegates to DefaultPersonGenericCodeRule
 * with a consumer that strips leading zeros from each generated number before passing the map to
 * updateCodeRule. The stripping changes only the map values, so the number fields that the default
 * rule has already set on the objects keep their zeros. The four-argument update passes the
 * caller's consumer through unchanged.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.coderule;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.coderule.IPersonGenericCodeRule;

/**
 * @Description 劳动关系记录的编码规则
 */
public class HrpiLaborRelRecordGenericCodeRule implements IPersonGenericCodeRule {
    private static final Log LOGGER = LogFactory.getLog(HrpiLaborRelRecordGenericCodeRule.class);

    private static class Holder {
        static final HrpiLaborRelRecordGenericCodeRule INSTANCE = new HrpiLaborRelRecordGenericCodeRule();
    }

    public static HrpiLaborRelRecordGenericCodeRule getInstance() {
        return HrpiLaborRelRecordGenericCodeRule.Holder.INSTANCE;
    }

    @Override
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        LOGGER.info("PersonGenericService ==> HrpiLaborRelRecordGenericCodeRule#getNumbersAndSet {} ", entityNumber);
        FixedPersonGenericCodeRule.getInstance().getNumbersAndSet(entityNumber, dyColl, numberFieldName);
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        LOGGER.info("PersonGenericService ==> HrpiLaborRelRecordGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        DefaultPersonGenericCodeRule.getInstance()
                .getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, CodeRuleMap -> {
                    // 去掉编码前面的0
                    Set<Map.Entry<Long, String>> entries = CodeRuleMap.entrySet();
                    for (Map.Entry<Long, String> entry : entries) {
                        Long key = entry.getKey();
                        String value = entry.getValue();
                        if (HRStringUtils.isNotEmpty(value)) {
                            // The regex removes every leading zero, so "000123" becomes "123" and
                            // "000" becomes an empty string. Replacing the value of an existing
                            // key is not a structural change to the map, so the loop can keep
                            // iterating.
                            CodeRuleMap.put(key, value.replaceAll("^(0+)", ""));
                        }

                    }
                    // Called after the loop, so updateCodeRule receives only the stripped values.
                    updateCodeRule(entityNumber, CodeRuleMap);

                });
    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName, Consumer<Map<Long, String>> consumer) {
        LOGGER.info("PersonGenericService ==> HrpiLaborRelRecordGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        DefaultPersonGenericCodeRule.getInstance().getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, consumer);
    }
}
