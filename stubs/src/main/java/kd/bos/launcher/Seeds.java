/*
 * Stand-in for the platform: saves seed rows of any entity and reads stored rows back, for the
 * launcher.
 */
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;

public final class Seeds {

    private Seeds() {
    }

    /**
     * Saves the rows of each entity: {"entity": [{field: value, ...}, ...], ...}; references by id,
     * entries as lists of rows; a key starting with "_" is a note. A row of a history entity that gives no version fields becomes the
     * current, effective version of its own business object since 1900-01-01.
     *
     * @return the number of rows saved per entity
     */
    public static Map<String, Integer> load(JSONObject seed) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entity : seed.entrySet()) {
            if (entity.getKey().startsWith("_")) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity.getKey());
            List<DynamicObject> rows = new ArrayList<>();
            for (Object rowJson : (JSONArray) entity.getValue()) {
                rows.add(toRow(type, (JSONObject) rowJson));
            }
            EntityStore.get().save(rows);
            counts.put(entity.getKey(), rows.size());
        }
        return counts;
    }

    private static DynamicObject toRow(MainEntityType type, JSONObject json) {
        DynamicObject row = type.createInstance();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if (type.getProperty(field.getKey()) instanceof EntryProp) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(field.getKey());
                for (Object entryJson : (JSONArray) field.getValue()) {
                    DynamicObject entry = entries.addNew();
                    for (Map.Entry<String, Object> entryField : ((JSONObject) entryJson).entrySet()) {
                        entry.set(entryField.getKey(), JsonValues.toFieldValue(entryField.getValue()));
                    }
                }
            } else {
                row.set(field.getKey(), JsonValues.toFieldValue(field.getValue()));
            }
        }
        if (row.getLong("id") == 0L) {
            row.set("id", EntityStore.get().genIds(1)[0]);
        }
        if (row.containsProperty("boid") && !json.containsKey("boid")) {
            row.set("boid", row.getLong("id"));
            row.set("iscurrentversion", Boolean.TRUE);
            defaultValue(row, json, "datastatus", "1");
            defaultValue(row, json, "bsed", ObjectConverter.toDate("1900-01-01"));
            defaultValue(row, json, "bsled", HRBaseUtils.getMaxEndDate());
        }
        defaultValue(row, json, "initstatus", "2");
        defaultValue(row, json, "enable", "1");
        defaultValue(row, json, "status", "C");
        return row;
    }

    private static void defaultValue(DynamicObject row, JSONObject json, String field, Object value) {
        if (row.containsProperty(field) && !json.containsKey(field)) {
            row.set(field, value);
        }
    }

    /**
     * The stored rows of the entity whose fields equal the filter's values (a list for any of
     * several), as plain rows of the given fields.
     */
    static DynamicObject[] query(String entityNumber, String fields, JSONObject filter) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> condition : filter.entrySet()) {
            Object value = JsonValues.toJava(condition.getValue());
            filters.add(new QFilter(condition.getKey(), value instanceof List ? "in" : "=", value));
        }
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray(fields, filters.toArray(new QFilter[0]), "id");
    }
}
