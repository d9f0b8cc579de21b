/*
 * Stand-in for the platform: evaluates entity queries (select list, filters, order, page) over the
 * store.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Reads the main rows that simple conditions (a column compared with =, &lt;, &gt;, &lt;=, &gt;=
 * or in) already narrow in SQL, then holds every filter against the loaded objects, so dotted
 * paths, or-chains and entries work as written. Orders by "field [asc|desc], ...", then cuts the
 * page (start, limit; limit &lt;= 0 for all).
 */
public final class EntityQuery {

    private EntityQuery() {
    }

    /**
     * Whole objects of the entity that meet the filters.
     */
    public static List<DynamicObject> find(String entityNumber, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<QFilter> filterList = filters == null ? Collections.emptyList()
                : Arrays.stream(filters).filter(f -> f != null).collect(Collectors.toList());
        StringBuilder condition = new StringBuilder("1=1");
        List<Object> parameters = new ArrayList<>();
        for (QFilter filter : filterList) {
            for (QFilter conjunct : filter.getConjuncts()) {
                pushDown(type, conjunct, condition, parameters);
            }
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : EntityStore.get().load(type, condition.toString(), parameters)) {
            if (filterList.stream().allMatch(filter -> filter.test(object))) {
                objects.add(object);
            }
        }
        sort(objects, orderBy);
        return page(objects, start, limit);
    }

    public static int count(String entityNumber, QFilter[] filters) {
        return find(entityNumber, filters, null, 0, -1).size();
    }

    /**
     * Objects of the entity that meet the filters, of a type holding only the selected fields;
     * whole objects when the select list is empty or "*". Where fields of an entry are selected,
     * the entry keeps the rows that meet the filters on the entry.
     */
    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters, String orderBy,
                                       int start, int limit) {
        List<DynamicObject> objects = find(entityNumber, filters, orderBy, start, limit);
        List<String> fields = parseSelect(selectFields);
        if (fields.isEmpty() || fields.contains("*")) {
            return objects.toArray(new DynamicObject[0]);
        }
        DynamicObjectType subType = EntityMetadataCache.getSubDataEntityType(entityNumber, fields);
        Set<String> entries = new LinkedHashSet<>();
        for (String field : fields) {
            int dot = field.indexOf('.');
            if (dot > 0 && subType.getProperty(field.substring(0, dot)) instanceof EntryProp) {
                entries.add(field.substring(0, dot));
            }
        }
        DynamicObject[] result = new DynamicObject[objects.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(objects.get(i), subType);
            for (String entry : entries) {
                List<QFilter> entryFilters = entryFilters(entry, filters);
                result[i].getDynamicObjectCollection(entry).removeIf(
                        entryRow -> !entryFilters.stream().allMatch(f -> f.test(entryRow)));
            }
        }
        return result;
    }

    /**
     * The single conditions of the filters on fields of the entry, as conditions on its rows.
     */
    private static List<QFilter> entryFilters(String entry, QFilter[] filters) {
        List<QFilter> entryFilters = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            for (QFilter conjunct : filter == null ? Collections.<QFilter>emptyList() : filter.getConjuncts()) {
                if (conjunct.isSingle() && conjunct.getProperty().startsWith(entry + ".")) {
                    entryFilters.add(new QFilter(conjunct.getProperty().substring(entry.length() + 1),
                            conjunct.getCP(), conjunct.getValue()));
                }
            }
        }
        return entryFilters;
    }

    /**
     * A copy of the object in another type of the same entity, property by property.
     */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType targetType) {
        DynamicObject target = new DynamicObject(targetType);
        for (IDataEntityProperty property : targetType.getProperties()) {
            if (!(property instanceof BasedataProp) && source.containsProperty(property.getName())) {
                target.set(property, source.getDataStorage().getLocalValue(property));
            }
        }
        return target;
    }

    /**
     * Plain rows of the entity: one property per selected field, named as selected, holding the
     * value the path reaches (a reference gives its id, a multi-language text its current text).
     * Where fields of an entry are selected, one row per entry row that meets the filters on the
     * entry.
     */
    public static DynamicObjectCollection queryRows(String entityNumber, String selectFields, QFilter[] filters,
                                                    String orderBy, int start, int limit, boolean distinct) {
        List<String> fields = parseSelect(selectFields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        QueryEntityType rowType = new QueryEntityType(entityNumber);
        for (String field : fields) {
            if (rowType.getProperty(field) == null) {
                rowType.addProperty(new DynamicProperty(field));
            }
        }
        String entry = null;
        for (String field : fields) {
            int dot = field.indexOf('.');
            if (dot > 0 && type.getProperty(field.substring(0, dot)) instanceof EntryProp) {
                entry = field.substring(0, dot);
                break;
            }
        }
        List<QFilter> entryFilters = entry == null ? Collections.emptyList() : entryFilters(entry, filters);
        List<DynamicObject> objects = find(entityNumber, filters, orderBy, entry == null ? start : 0,
                entry == null ? limit : -1);
        List<DynamicObject> rows = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (DynamicObject object : objects) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : object.getDynamicObjectCollection(entry).stream()
                    .filter(entryRow -> entryFilters.stream().allMatch(f -> f.test(entryRow)))
                    .collect(Collectors.toList());
            if (entry != null && entryRows.isEmpty() && entryFilters.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                List<Object> values = new ArrayList<>(fields.size());
                for (String field : fields) {
                    Object value;
                    if (entry != null && field.startsWith(entry + ".")) {
                        value = entryRow == null ? null : plainValue(entryRow, field.substring(entry.length() + 1));
                    } else {
                        value = plainValue(object, field);
                    }
                    row.set(field, value);
                    values.add(value);
                }
                if (!distinct || seen.add(values)) {
                    rows.add(row);
                }
            }
        }
        List<DynamicObject> pageRows = entry == null ? rows : page(rows, start, limit);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(pageRows);
        return result;
    }

    private static Object plainValue(DynamicObject object, String path) {
        List<Object> values = QFilter.valuesOf(object, path);
        Object value = values.isEmpty() ? null : values.get(0);
        if (value instanceof DataEntityBase) {
            return ((DataEntityBase) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /**
     * The fields of a select list, trimmed, in order, without repeats.
     */
    public static List<String> parseSelect(String selectFields) {
        Set<String> fields = new LinkedHashSet<>();
        if (selectFields != null) {
            for (String field : selectFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return new ArrayList<>(fields);
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean descending = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> compareValues(plainValue(a, path), plainValue(b, path));
            if (descending) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            objects.sort(comparator);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return ObjectConverter.toBigDecimal(left).compareTo(ObjectConverter.toBigDecimal(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static <T> List<T> page(List<T> items, int start, int limit) {
        int from = Math.max(0, Math.min(start, items.size()));
        int to = limit <= 0 ? items.size() : Math.min(items.size(), from + limit);
        return new ArrayList<>(items.subList(from, to));
    }

    /**
     * Adds a condition on a main-table column to the SQL where the filter is such a condition and
     * its value fits the column's type; others are left to the filter test alone.
     */
    private static void pushDown(MainEntityType type, QFilter filter, StringBuilder condition, List<Object> parameters) {
        if (!filter.isSingle()) {
            return;
        }
        String path = filter.getProperty();
        if (path.endsWith(".id") && type.getProperty(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            path = path.substring(0, path.length() - 3) + "_id";
        }
        DynamicProperty property = type.getProperty(path);
        String cp = filter.getCP();
        if (property == null || property.getDbType() == null || property instanceof MuliLangTextProp
                || !Arrays.asList("=", ">", ">=", "<", "<=", "in").contains(cp)) {
            return;
        }
        List<Object> values = new ArrayList<>();
        Object value = filter.getValue();
        Collection<?> candidates = "in".equals(cp) ? toCollection(value) : Collections.singletonList(value);
        if (candidates == null) {
            return;
        }
        for (Object candidate : candidates) {
            Object dbValue = columnValue(property, candidate);
            if (dbValue == null) {
                return;
            }
            values.add(dbValue);
        }
        String column = property.getAlias().toLowerCase(Locale.ROOT);
        if ("in".equals(cp)) {
            condition.append(values.isEmpty() ? " AND 1=0" : " AND " + column + " IN (" + EntityStore.marks(values.size()) + ")");
        } else {
            condition.append(" AND ").append(column).append(' ').append(cp).append(" ?");
        }
        parameters.addAll(values);
    }

    private static Collection<?> toCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return null;
    }

    /**
     * The value as the column keeps it, or null when it doesn't plainly fit the column's type.
     */
    private static Object columnValue(DynamicProperty property, Object value) {
        Object plain = value instanceof DataEntityBase ? ((DataEntityBase) value).getPkValue() : value;
        if (plain == null) {
            return null;
        }
        boolean fits;
        if (property instanceof LongProp || property instanceof IntegerProp) {
            fits = plain instanceof Long || plain instanceof Integer || plain instanceof Short;
        } else if (property instanceof BooleanProp) {
            fits = plain instanceof Boolean || "1".equals(plain.toString()) || "0".equals(plain.toString());
        } else if (property instanceof DateTimeProp) {
            fits = plain instanceof Date;
        } else if (property instanceof ComboProp || property.getClass() == FieldProp.class) {
            fits = plain instanceof String;
        } else {
            fits = false;
        }
        return fits ? property.toDbValue(property.convert(plain)) : null;
    }
}
