/*
 * Stand-in for the platform: copies and converts entity objects.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * The object as a map of property name to value: a reference by its id (under "x_id"), a
     * multi-language text by its current text, an entry as a list of such maps.
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject dynamicObject) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            if (property instanceof BasedataProp) {
                continue;
            }
            Object value = dynamicObject.get(property);
            if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            } else if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(convertDynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    /**
     * Copies every property the target shares with the source, the id included.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet(), false);
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields) {
        copy(source, target, ignoreFields, false);
    }

    /**
     * Copies every property the target shares with the source, but the ignored ones. With
     * copyEntryRows, entry rows are copied into new rows of the target (without their ids);
     * otherwise the target's entries take the source's rows.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields, boolean copyEntryRows) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ((ignoreFields != null && ignoreFields.contains(name)) || !source.containsProperty(name)
                    || property instanceof BasedataProp) {
                continue;
            }
            Object value = source.getDataStorage().getLocalValue(source.getDynamicObjectType().getProperty(name));
            if (property instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(property);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (copyEntryRows) {
                        DynamicObject newRow = targetRows.addNew();
                        copy(row, newRow, Collections.singleton("id"), true);
                    } else {
                        targetRows.add(row);
                    }
                }
            } else {
                target.set(property, value);
            }
        }
    }
}
