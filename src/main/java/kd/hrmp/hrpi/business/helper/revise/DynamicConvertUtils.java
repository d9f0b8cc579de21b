package kd.hrmp.hrpi.business.helper.revise;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * Compares two objects of one entity property by property, as the revise log does to find what a
 * revision changed.
 * <p>
 * The compared properties are the entity's fields, except the ignored ones, the key fields (the
 * "id" and the "x_id" companion of a base-data field, which is compared through the field
 * itself), the entries and the fields not kept in the store. Values are compared by what they
 * mean: a base-data field by the id it refers to, a multi-select field by its set of ids, a
 * multi-language text by its text per language, a date by its day, a number by its value (an
 * empty number counts as 0), a switch with empty as off, and a text with empty as "".
 */
public class DynamicConvertUtils {

    private static final Log LOGGER = LogFactory.getLog(DynamicConvertUtils.class);

    /**
     * The language entry of a multi-language text that mirrors the others; it is not compared.
     */
    private static final String GLANG = "GLang";

    /**
     * The field of a multi-select row that refers to the chosen object.
     */
    private static final String MUL_BASEDATA_FIELD = "fbasedataid";

    private final Set<String> ignoreFields;

    /**
     * @param ignoreFields names of the properties not to compare; null compares all
     */
    public DynamicConvertUtils(List<String> ignoreFields) {
        this.ignoreFields = ignoreFields == null ? new HashSet<>(0) : new HashSet<>(ignoreFields);
    }

    /**
     * Compares the two objects and gives one result per compared property, same or not, in the
     * order of the entity's properties. The properties are those of the first object's type, or
     * of the second's when the first has no typed properties (e.g. an empty placeholder); a
     * property the other object lacks counts as empty there. Two untyped objects give no result.
     *
     * @param oldDy the object before
     * @param newDy the object after
     */
    public List<CompareResult> compareAndGetAllDiffCol(DynamicObject oldDy, DynamicObject newDy) {
        DynamicObjectType type = getComparedType(oldDy, newDy);
        if (type == null) {
            LOGGER.info("DynamicConvertUtils#compareAndGetAllDiffCol: no typed object to compare");
            return new ArrayList<>(0);
        }
        List<CompareResult> results = new ArrayList<>(type.getProperties().size());
        for (IDataEntityProperty property : type.getProperties()) {
            if (!isCompared(property)) {
                continue;
            }
            Object oldValue = getComparableValue(oldDy, property);
            Object newValue = getComparableValue(newDy, property);
            results.add(new CompareResult(property.getName(), property.getClass().getName(),
                    Objects.equals(oldValue, newValue)));
        }
        return results;
    }

    private DynamicObjectType getComparedType(DynamicObject oldDy, DynamicObject newDy) {
        if (hasProperties(oldDy)) {
            return oldDy.getDynamicObjectType();
        }
        if (hasProperties(newDy)) {
            return newDy.getDynamicObjectType();
        }
        return null;
    }

    private boolean hasProperties(DynamicObject dy) {
        return dy != null && dy.getDynamicObjectType() != null
                && !dy.getDynamicObjectType().getProperties().isEmpty();
    }

    private boolean isCompared(IDataEntityProperty property) {
        return !ignoreFields.contains(property.getName())
                && !(property instanceof PKFieldProp)
                && !(property instanceof EntryProp)
                && !property.isDbIgnore();
    }

    /**
     * The property's value of the object brought to a form that equals() compares by meaning;
     * see the class comment.
     */
    private Object getComparableValue(DynamicObject dy, IDataEntityProperty property) {
        String name = property.getName();
        boolean present = dy != null && dy.getDynamicObjectType() != null && dy.containsProperty(name);
        if (property instanceof BasedataProp) {
            // The id is read from the companion field, so the referenced object is not loaded.
            return present ? HRPIDynamicObjectUtil.getBasicDataValue(dy, name) : 0L;
        }
        Object value = present ? dy.get(name) : null;
        if (property instanceof MulBasedataProp) {
            return toIdSet(value);
        }
        if (property instanceof MuliLangTextProp) {
            return toLanguageTexts(value);
        }
        if (property instanceof DateProp) {
            return toDay(value);
        }
        if (property instanceof DateTimeProp) {
            return value instanceof Date ? ((Date) value).getTime() : null;
        }
        if (property instanceof DecimalProp || property instanceof IntegerProp || property instanceof LongProp) {
            return toNumber(value);
        }
        if (property instanceof BooleanProp) {
            return value instanceof Boolean ? value : Boolean.valueOf("1".equals(String.valueOf(value))
                    || "true".equalsIgnoreCase(String.valueOf(value)));
        }
        return toPlainValue(value);
    }

    /**
     * The ids chosen in a multi-select value.
     */
    private Set<Long> toIdSet(Object value) {
        Set<Long> ids = new HashSet<>(8);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                if (row instanceof DynamicObject) {
                    long id = HRPIDynamicObjectUtil.getBasicDataValue((DynamicObject) row, MUL_BASEDATA_FIELD);
                    if (id != 0L) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * The non-empty texts of a multi-language value by language, without the mirror entry.
     */
    private Map<String, String> toLanguageTexts(Object value) {
        Map<String, String> texts = new HashMap<>(4);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object text = entry.getValue();
                if (!GLANG.equals(entry.getKey()) && text != null && !text.toString().isEmpty()) {
                    texts.put(String.valueOf(entry.getKey()), text.toString());
                }
            }
        } else if (value != null && !value.toString().isEmpty()) {
            texts.put(GLANG, value.toString());
        }
        return texts;
    }

    /**
     * The calendar day of a date, as yyyymmdd, or null.
     */
    private Integer toDay(Object value) {
        if (!(value instanceof Date)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) value);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * A number without trailing zeros, so 1.50 equals 1.5; empty counts as 0.
     */
    private BigDecimal toNumber(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
            return number.signum() == 0 ? BigDecimal.ZERO : number.stripTrailingZeros();
        } catch (NumberFormatException ex) {
            LOGGER.error("DynamicConvertUtils#toNumber not a number:{}", value);
            return null;
        }
    }

    /**
     * Any other value: a referenced object by its id, a date by its time, a number by its value,
     * and anything else by its text, with empty as "".
     */
    private Object toPlainValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return toNumber(value);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * The outcome of comparing one property of the two objects.
     */
    public static class CompareResult {

        private final String propKey;

        private final String propType;

        private final boolean same;

        private CompareResult(String propKey, String propType, boolean same) {
            this.propKey = propKey;
            this.propType = propType;
            this.same = same;
        }

        /**
         * Whether the two objects hold the same value.
         */
        public boolean isSame() {
            return same;
        }

        /**
         * The property's name.
         */
        public String getPropKey() {
            return propKey;
        }

        /**
         * The full class name of the property, e.g. that of BooleanProp for a switch.
         */
        public String getPropType() {
            return propType;
        }
    }
}
