/*
 * Stand-in for the platform: what the history model knows of entities and values.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The history template the entity inherits ({@link EnumEntityTpl} numbers), or null when it
     * inherits none.
     */
    public String entityInhRelation(String entityNumber) {
        for (String template : EntityMetadataCache.getDataEntityType(entityNumber).getTemplates()) {
            for (EnumEntityTpl tpl : EnumEntityTpl.values()) {
                if (tpl.getNumber().equals(template)) {
                    return template;
                }
            }
        }
        return null;
    }

    /**
     * Whether two field values are the same: a referenced object by its id, a multi-language text
     * by its current text, a multi-select value by its set of ids, dates to the millisecond.
     *
     * @param stringNullEqualsEmpty a missing text equals an empty one
     * @param numberIgnoreScale     decimals equal by value, whatever their scale
     */
    public boolean equalsValue(Object oldValue, Object newValue, boolean stringNullEqualsEmpty, boolean numberIgnoreScale) {
        Object left = plain(oldValue);
        Object right = plain(newValue);
        if (stringNullEqualsEmpty) {
            left = "".equals(left) ? null : left;
            right = "".equals(right) ? null : right;
        }
        if (left == null || right == null) {
            return left == null && right == null;
        }
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            BigDecimal leftNumber = ObjectConverter.toBigDecimal(left);
            BigDecimal rightNumber = ObjectConverter.toBigDecimal(right);
            return numberIgnoreScale ? leftNumber.compareTo(rightNumber) == 0 : leftNumber.equals(rightNumber);
        }
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).longValue() == ((Number) right).longValue();
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).getTime() == ((Date) right).getTime();
        }
        return Objects.equals(left, right);
    }

    private static Object plain(Object value) {
        if (value instanceof DataEntityBase) {
            return ((DataEntityBase) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection) {
            Set<Long> ids = new TreeSet<>();
            for (Object row : (Collection<?>) value) {
                ids.add(row instanceof DynamicObject && ((DynamicObject) row).containsProperty("fbasedataid")
                        ? ((DynamicObject) row).getLong("fbasedataid_id") : ObjectConverter.toLong(plain(row)));
            }
            return ids;
        }
        return value;
    }
}
