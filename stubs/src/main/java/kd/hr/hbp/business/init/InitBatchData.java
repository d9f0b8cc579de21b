/*
 * Stand-in for the platform: turns the kept rows of an init batch into the two forms an init
 * service reads.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;

/**
 * The rows of one run of an init batch in the two forms the init services read:
 * <ul>
 * <li>{@link #getInfoWithMap()}: "data" holds each row as imported, a map whose "id" is the row's
 * id (the mid-table id) and whose values are the row's own: a reference stays the number (code)
 * it was imported as, a date, number or flag of the entity becomes a {@code Date}, number or
 * {@code Boolean}; in a field the entity lacks, text that reads as a date (yyyy-MM-dd[ HH:mm[:ss]])
 * becomes a {@code Date} and blank text no value. "aliasMapping" maps each column the rows were
 * imported under to its field: a field by its own name, a reference by the field and the property
 * it was found by ("joblevel.number" to "joblevel", "person.id" to "person").</li>
 * <li>{@link #getInfoWithDynamicObject()}: "data" holds each row as a new object of the batch's
 * entity (joined with the fields of any further entities) under a new id, its references found by
 * number and an entry's rows added from the list of rows the row gives for it; "idmapping" maps
 * each object's id to the set of row ids it came from.</li>
 * </ul>
 * Both lists hold the same rows in the same order. A row whose values can't be converted (an
 * unknown reference, a date that is none) is left out of both and keeps its error.
 */
final class InitBatchData {

    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    private final List<Map<String, Object>> mapRows = new ArrayList<>();

    private final List<DynamicObject> objects = new ArrayList<>();

    private final Map<Long, HashSet<Long>> idMapping = new LinkedHashMap<>();

    private final Map<Long, Long> targetIds = new HashMap<>();

    private final Map<Long, String> rowErrors = new LinkedHashMap<>();

    private final Map<String, Object> infoWithMap = new HashMap<>();

    private final Map<String, String> aliasMapping = new LinkedHashMap<>();

    private final Map<String, Object> infoWithDynamicObject = new HashMap<>();

    /**
     * Found references by entity, number field and number, so each is looked up once per run.
     */
    private final Map<String, Long> foundReferences = new HashMap<>();

    private InitBatchData() {
        infoWithMap.put("data", mapRows);
        infoWithMap.put("aliasMapping", aliasMapping);
        infoWithDynamicObject.put("data", objects);
        infoWithDynamicObject.put("idmapping", idMapping);
    }

    /**
     * The data of a step that runs on no rows.
     */
    static InitBatchData empty() {
        return new InitBatchData();
    }

    /**
     * Converts the kept rows of a batch.
     *
     * @param entityNumber the entity of the batch's rows
     * @param joinEntities further entities whose fields the rows carry
     * @param keptRows the rows, "initcenter_row" objects whose "content" holds the row as JSON
     * @return the rows in both forms, with the errors of the rows that could not be converted
     */
    static InitBatchData build(String entityNumber, List<String> joinEntities, List<DynamicObject> keptRows) {
        InitBatchData data = new InitBatchData();
        if (keptRows.isEmpty()) {
            return data;
        }
        DynamicObjectType type = dataType(entityNumber, joinEntities);
        long[] ids = ORM.create().genLongIds(entityNumber, keptRows.size());
        for (int i = 0; i < keptRows.size(); i++) {
            DynamicObject keptRow = keptRows.get(i);
            data.convert(type, keptRow.getLong("id"), keptRow.getString("content"), ids[i]);
        }
        return data;
    }

    /**
     * The type of the data objects: the entity's own type, or, with further entities, a type with
     * the entity's fields followed by each further entity's fields the entity lacks.
     */
    private static DynamicObjectType dataType(String entityNumber, List<String> joinEntities) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (joinEntities.isEmpty()) {
            return mainType;
        }
        BillEntityType joined = new BillEntityType(entityNumber);
        joined.setAlias(mainType.getAlias());
        for (IDataEntityProperty property : mainType.getProperties()) {
            joined.addProperty((DynamicProperty) property);
        }
        for (String joinEntity : joinEntities) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(joinEntity).getProperties()) {
                if (joined.getProperty(property.getName()) == null) {
                    joined.addProperty((DynamicProperty) property);
                }
            }
        }
        if (joined.getProperty("number") != null) {
            joined.setBillNo("number");
        }
        return joined;
    }

    private void convert(DynamicObjectType type, Long midId, String content, long targetId) {
        Map<String, Object> row = content == null || content.isEmpty() ? new LinkedHashMap<>()
                : JSON.parseObject(content, Feature.OrderedField);
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("id", midId);
        DynamicObject object = type.createInstance();
        object.set("id", targetId);
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String name = entry.getKey();
            Object value = InitCenterMessage.toPlain(entry.getValue());
            if ("id".equals(name)) {
                continue;
            }
            DynamicProperty property = type.getProperty(name);
            aliasMapping.putIfAbsent(alias(name, property, value), name);
            plain.put(name, convertField(object, property, name, value, errors));
        }
        if (!errors.isEmpty()) {
            rowErrors.put(midId, String.join("\n", errors));
            return;
        }
        mapRows.add(plain);
        objects.add(object);
        HashSet<Long> midIds = new HashSet<>();
        midIds.add(midId);
        idMapping.put(targetId, midIds);
        targetIds.put(midId, targetId);
    }

    /**
     * Sets one imported value on the object, as its field's kind asks, and gives the value for the
     * map form: see the class comment. An entry's value is a list of rows (maps), each added to the
     * object's entry with its fields converted the same way. A value that can't be converted adds
     * its error.
     */
    private Object convertField(DynamicObject object, DynamicProperty property, String name, Object value,
                                List<String> errors) {
        try {
            if (property == null) {
                return unknownFieldValue(value);
            } else if (property instanceof BasedataProp) {
                Long refId = findReference(name, (BasedataProp) property, value, errors);
                if (refId != null) {
                    object.set(property, refId);
                }
                return value;
            } else if (property instanceof MulBasedataProp) {
                object.set(property, findReferences(name, (MulBasedataProp) property, value, errors));
                return value;
            } else if (property instanceof EntryProp) {
                convertEntry(object.getDynamicObjectCollection(name), name, value, errors);
                return value;
            } else if (property instanceof PKFieldProp) {
                Long id = ObjectConverter.toLong(value);
                object.set(property, id);
                return id;
            } else if (isTyped(property)) {
                Object typed = property.convert(value);
                object.set(property, typed);
                return typed;
            }
            object.set(property, value);
            return value == null ? null : ObjectConverter.toText(value);
        } catch (IllegalArgumentException e) {
            errors.add(String.format("%s: \"%s\" is not a valid value (%s).", name, value, e.getMessage()));
            return value;
        }
    }

    private void convertEntry(DynamicObjectCollection rows, String name, Object value, List<String> errors) {
        if (value == null) {
            return;
        }
        if (!(value instanceof List)) {
            errors.add(String.format("%s: an entry takes a list of rows, not \"%s\".", name, value));
            return;
        }
        DynamicObjectType rowType = rows.getDynamicObjectType();
        for (Object item : (List<?>) value) {
            if (!(item instanceof Map)) {
                errors.add(String.format("%s: an entry row is an object, not \"%s\".", name, item));
                continue;
            }
            DynamicObject row = rows.addNew();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) item).entrySet()) {
                String fieldName = String.valueOf(field.getKey());
                DynamicProperty fieldProperty = rowType.getProperty(fieldName);
                if (fieldProperty == null) {
                    errors.add(String.format("%s: its rows have no field %s.", name, fieldName));
                } else {
                    convertField(row, fieldProperty, name + "." + fieldName, field.getValue(), errors);
                }
            }
        }
    }

    /**
     * The column a field was imported under: a reference (found by its id when given a number or
     * {"id": ...}, else by its number field) as "field.property", any other field by its name.
     */
    private static String alias(String name, DynamicProperty property, Object value) {
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            boolean byId = value instanceof Number || value instanceof Map && ((Map<?, ?>) value).get("id") != null;
            String numberProp = property instanceof BasedataProp ? ((BasedataProp) property).getNumberProp() : "number";
            return name + "." + (byId ? "id" : numberProp);
        }
        return name;
    }

    /**
     * The value of a field the entity lacks: blank text as no value, text that reads as a date as
     * a date, anything else as given.
     */
    private static Object unknownFieldValue(Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return null;
        }
        return DATE_TEXT.matcher(text).matches() ? ObjectConverter.toDate(text) : value;
    }

    private static boolean isTyped(DynamicProperty property) {
        return property instanceof DateTimeProp || property instanceof BooleanProp || property instanceof IntegerProp
                || property instanceof LongProp || property instanceof DecimalProp;
    }

    private List<Long> findReferences(String name, MulBasedataProp property, Object value, List<String> errors) {
        List<Long> ids = new ArrayList<>();
        List<?> values = value instanceof List ? (List<?>) value
                : value == null || value.toString().trim().isEmpty() ? Collections.emptyList()
                : Arrays.asList(value.toString().split(","));
        for (Object item : values) {
            Long id = findReference(name, property.getBaseEntityId(), "number", item, errors);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private Long findReference(String name, BasedataProp property, Object value, List<String> errors) {
        return findReference(name, property.getBaseEntityId(), property.getNumberProp(), value, errors);
    }

    /**
     * The id of the referenced object: given as an id (a number, or {"id": ...}) it must exist; given
     * as a number text (or {"number": ...}) it is looked up by the entity's number field, the current
     * version first where the entity keeps versions. An empty value refers to nothing.
     */
    private Long findReference(String name, String entityNumber, String numberProp, Object value, List<String> errors) {
        Object key = value;
        boolean byId = value instanceof Number;
        if (value instanceof Map) {
            Map<?, ?> given = (Map<?, ?>) value;
            byId = given.get("id") != null;
            key = byId ? given.get("id") : given.get("number");
        }
        if (key == null || key.toString().trim().isEmpty()) {
            return null;
        }
        String code = key.toString().trim();
        String cacheKey = entityNumber + "\u0000" + (byId ? "id" : numberProp) + "\u0000" + code;
        if (foundReferences.containsKey(cacheKey)) {
            return foundReferences.get(cacheKey);
        }
        MainEntityType refType = EntityMetadataCache.getDataEntityType(entityNumber);
        Long found = null;
        if (byId) {
            Long id = ObjectConverter.toLong(code);
            if (!EntityQuery.find(entityNumber, new QFilter[]{new QFilter("id", "=", id)}, null, 0, 1).isEmpty()) {
                found = id;
            }
        } else if (refType.getProperty(numberProp) == null) {
            errors.add(String.format("%s: %s has no field %s to find \"%s\" by.", name, entityNumber, numberProp, code));
            return null;
        } else {
            List<DynamicObject> matches = EntityQuery.find(entityNumber,
                    new QFilter[]{new QFilter(numberProp, "=", code)}, "id", 0, -1);
            DynamicObject chosen = null;
            for (DynamicObject match : matches) {
                if (chosen == null || (match.containsProperty("iscurrentversion") && match.getBoolean("iscurrentversion")
                        && !chosen.getBoolean("iscurrentversion"))) {
                    chosen = match;
                }
            }
            found = chosen == null ? null : chosen.getLong("id");
        }
        if (found == null) {
            errors.add(String.format("%s: no %s with %s \"%s\".", name, entityNumber, byId ? "id" : numberProp, code));
            return null;
        }
        foundReferences.put(cacheKey, found);
        return found;
    }

    /**
     * {"data": the rows as imported}.
     */
    Map<String, Object> getInfoWithMap() {
        return infoWithMap;
    }

    /**
     * {"data": the rows as objects, "idmapping": object id to row ids}.
     */
    Map<String, Object> getInfoWithDynamicObject() {
        return infoWithDynamicObject;
    }

    /**
     * The id of the object made from the row; null for a row that could not be converted.
     */
    Long getTargetId(Long midId) {
        return targetIds.get(midId);
    }

    /**
     * The conversion error of the row; null for a converted row.
     */
    String getRowError(Long midId) {
        return rowErrors.get(midId);
    }

    /**
     * The number of rows handed to the service.
     */
    int size() {
        return objects.size();
    }
}
