/*
 * Decides, field by field, how a stored history value relates to an incoming one. needBeCovered
 * screens both values with propertyEmpty, where zero numbers, empty strings and empty locale
 * values count as empty, before handing the pair to HisCommonService.equalsValue.
 * instanceNotEqSysObj applies that same comparison across a list of named properties.
 */
package kd.hrmp.hrpi.business.tools;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;

public class ComparePropertyUtil {
    /**
     * 判断新老历史数据的字段是用哪个值
     *
     * @param oriObj 老数据字段值
     * @param newObj 新数据字段值
     * @return 是否用老数据字段值
     */
    public static boolean needBeCovered(Object oriObj, Object newObj) {
        // Both values empty gives false, an empty new value alone gives true, and otherwise the
        // result is whatever equalsValue reports for the pair.
        if (propertyEmpty(oriObj) && propertyEmpty(newObj)) {
            return false;
        }
        if (propertyEmpty(newObj)) {
            return true;
        }
        return HisCommonService.getInstance().equalsValue(oriObj, newObj, true, true);
    }

    /**
     * 判断属性是否为空
     *
     * @param object 属性值
     * @return 是否为空
     */
    private static boolean propertyEmpty(Object object) {
        // BigDecimal is tested with equals, which also compares scale, so 0 counts as empty but
        // 0.00 does not; a Long or Integer zero is empty while other numeric types never are.
        return object == null || (object instanceof Long && object.equals(0L))
                || (object instanceof OrmLocaleValue && ((OrmLocaleValue) object).size() == 0)
                || (object instanceof String && StringUtils.isEmpty(object))
                || (object instanceof Integer && object.equals(0))
                || (object instanceof BigDecimal && BigDecimal.ZERO.equals(object));
    }

    /**
     * 用于判断传入的实例同系统实例是否不一致
     *
     * @param instance   传入的实例
     * @param sysObj     系统存储实例
     * @param properties 需要判断的字段
     * @return 是否与系统实例不一致
     */
    public static boolean instanceNotEqSysObj(DynamicObject instance, Object sysObj, Collection<String> properties) {
        // A missing system object counts as different; otherwise sysObj must be a DynamicObject
        // for the cast below.
        if (ObjectUtils.isEmpty(sysObj)) {
            return true;
        }
        AtomicBoolean b = new AtomicBoolean(false);
        // Fields the instance lacks are skipped, so an empty list or one naming only such fields
        // yields false; the first differing field ends the loop with true.
        for (String pro : properties) {
            if (instance.containsProperty(pro) && !HisCommonService.getInstance().equalsValue(instance.get(pro), ((DynamicObject) sysObj).get(pro), true, true)) {
                b.set(true);
                break;
            }
        }
        return b.get();
    }
}
