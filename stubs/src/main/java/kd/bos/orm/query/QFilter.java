/*
 * Stand-in for the platform: a query condition on an entity's properties, joined with others by
 * and/or.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.property.BasedataProp;

/**
 * One comparison "property operator value" followed by conditions joined with {@link #and} and
 * {@link #or}. The chain is read from left to right: {@code a.and(b).or(c)} is (a and b) or c.
 * The property may be a dotted path through references and entries; where a path passes an entry
 * or a multi-select field, the comparison holds when it holds for one of its rows. Operators: =,
 * !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in, not in, like, not like, is null, is not null.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(Boolean.TRUE);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(Boolean.FALSE);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The conditions that must all hold for this filter to hold: itself and each condition joined
     * by and, when no or is in the chain; otherwise the whole filter.
     */
    public List<QFilter> getConjuncts() {
        if (nestIsAnd.contains(Boolean.FALSE)) {
            return Collections.singletonList(this);
        }
        List<QFilter> conjuncts = new ArrayList<>();
        conjuncts.add(new QFilter(property, cp, value));
        for (QFilter nest : nests) {
            conjuncts.addAll(nest.getConjuncts());
        }
        return conjuncts;
    }

    /**
     * Whether the filter is one comparison with nothing joined to it.
     */
    public boolean isSingle() {
        return nests.isEmpty();
    }

    /**
     * Whether the object meets the filter.
     */
    public boolean test(DynamicObject dataEntity) {
        boolean result = testOwn(dataEntity);
        for (int i = 0; i < nests.size(); i++) {
            if (nestIsAnd.get(i)) {
                result = result && nests.get(i).test(dataEntity);
            } else {
                result = result || nests.get(i).test(dataEntity);
            }
        }
        return result;
    }

    private boolean testOwn(DynamicObject dataEntity) {
        List<Object> leftValues = isLiteral(property)
                ? Collections.singletonList((Object) property) : valuesOf(dataEntity, property);
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp)
                || "is not null".equals(cp);
        for (Object left : leftValues) {
            boolean holds = compare(normalize(left));
            if (negative ? !holds : holds) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares one value of the property with the filter's value under the positive form of the
     * operator (= for !=, in for not in, ...).
     */
    private boolean compare(Object left) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return matches(left, value);
            case "in":
            case "not in":
                for (Object candidate : candidates(value)) {
                    if (matches(left, candidate)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return order(left, value) > 0;
            case ">=":
                return order(left, value) >= 0;
            case "<":
                return order(left, value) < 0;
            case "<=":
                return order(left, value) <= 0;
            case "like":
            case "not like":
                return left != null && likePattern(String.valueOf(value)).matcher(left.toString()).matches();
            case "is null":
            case "is not null":
                return left == null || (left instanceof String && ((String) left).trim().isEmpty());
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + cp);
        }
    }

    private static boolean isLiteral(String property) {
        return !property.isEmpty() && (Character.isDigit(property.charAt(0)) || property.charAt(0) == '\'');
    }

    /**
     * The values a path reaches on the object: one, or one per row where the path passes a
     * collection (null when the collection is empty).
     */
    public static List<Object> valuesOf(DynamicObject dataEntity, String path) {
        String referenceId = referenceIdName(dataEntity, path);
        if (referenceId != null) {
            return Collections.singletonList(dataEntity.get(referenceId));
        }
        if (dataEntity.containsProperty(path)) {
            Object value = dataEntity.get(path);
            if (value instanceof Collection) {
                List<Object> values = new ArrayList<>();
                for (Object row : (Collection<?>) value) {
                    values.add(row instanceof DynamicObject && ((DynamicObject) row).containsProperty("fbasedataid")
                            ? ((DynamicObject) row).get("fbasedataid_id") : row);
                }
                return values.isEmpty() ? Collections.singletonList(null) : values;
            }
            return Collections.singletonList(value);
        }
        int dot = path.indexOf('.');
        if (dot <= 0) {
            return Collections.singletonList(dataEntity.get(path));
        }
        Object head = dataEntity.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return valuesOf((DynamicObject) head, rest);
        }
        if (head instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object row : (Collection<?>) head) {
                values.addAll(valuesOf((DynamicObject) row, rest));
            }
            return values.isEmpty() ? Collections.singletonList(null) : values;
        }
        if (head == null) {
            return Collections.singletonList(null);
        }
        return Collections.singletonList(dataEntity.get(path));
    }

    /**
     * The companion id field ("x_id") where the path names a base-data reference "x" or its "x.id":
     * as on the platform, such a path compares the stored id, so a reference whose object is gone
     * (or an empty one, id 0) still has its id.
     */
    private static String referenceIdName(DynamicObject dataEntity, String path) {
        String name = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(name);
        return property instanceof BasedataProp ? ((BasedataProp) property).getRefIdPropName() : null;
    }

    private static Object normalize(Object value) {
        if (value instanceof DataEntityBase) {
            return ((DataEntityBase) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static List<Object> candidates(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> values = new ArrayList<>();
            for (long item : (long[]) value) {
                values.add(item);
            }
            return values;
        }
        return Collections.singletonList(value);
    }

    private static boolean matches(Object left, Object right) {
        Object other = normalize(right);
        if (left == null || other == null) {
            return left == null && other == null;
        }
        if (left instanceof Boolean || other instanceof Boolean) {
            return Objects.equals(ObjectConverter.toBoolean(left), ObjectConverter.toBoolean(other));
        }
        return order(left, other) == 0;
    }

    /**
     * Orders two values: as numbers when one is a number, as instants when one is a date, else as
     * text. A missing value orders before any other.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object rightValue) {
        Object right = normalize(rightValue);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal leftNumber = toNumber(left);
            BigDecimal rightNumber = toNumber(right);
            if (leftNumber != null && rightNumber != null) {
                return leftNumber.compareTo(rightNumber);
            }
        }
        if (left instanceof Date || right instanceof Date) {
            return ObjectConverter.toDate(left).compareTo(ObjectConverter.toDate(right));
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(ObjectConverter.toBoolean(left)),
                    Boolean.TRUE.equals(ObjectConverter.toBoolean(right)));
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return ObjectConverter.toBigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Pattern likePattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (int i = 0; i < nests.size(); i++) {
            text.append(nestIsAnd.get(i) ? " and " : " or ").append(nests.get(i));
        }
        return text.append(')').toString();
    }
}
