/*
 * Stand-in for the platform: log-safe copies of parameters and entity objects, personal data masked.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataStorage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Makes log-safe copies of parameter maps and entity objects, with the values of personal-data
 * properties replaced by a mask. The copies are plain maps and lists whose text is what gets
 * logged; the originals are never changed.
 * <p>
 * Unless a caller names its own, the personal-data properties are the contact and identity
 * numbers the person data carries: {@value #DEFAULT_PRIVACY_NAMES}. Names are matched without
 * regard to case, at any depth: values that are maps, collections or entity objects are filtered
 * in turn.
 */
public class LogPrivacyUtil {

    static final String DEFAULT_PRIVACY_NAMES = "phone, workphone, peremail, email, idcard, cardnumber, maincardnumber";

    private static final Set<String> DEFAULT_PRIVACY_PROPS = toKeySet(Arrays.asList(DEFAULT_PRIVACY_NAMES.split(",\\s*")));

    private static final String MASK = "******";

    private LogPrivacyUtil() {
    }

    /**
     * A copy of the map with the default personal-data properties masked; null gives null.
     */
    public static Object filterPrivacyProp(Map<String, Object> params) {
        return filter(params, DEFAULT_PRIVACY_PROPS, newSeen());
    }

    /**
     * A copy of the map with the named properties masked; null gives null.
     *
     * @param params the parameters to log
     * @param privacyProps the names of the properties to mask
     */
    public static Object filterPrivacyProp(Map<String, Object> params, List<String> privacyProps) {
        return filter(params, toKeySet(privacyProps), newSeen());
    }

    /**
     * The object's values by property name, with the default personal-data properties masked. A
     * referenced object is given by its id, an entry by its rows. Null gives null.
     */
    public static Object filterPrivacyPropForDynamicObj(DynamicObject dynamicObject) {
        return filter(dynamicObject, DEFAULT_PRIVACY_PROPS, newSeen());
    }

    private static Object filter(Object value, Set<String> privacyProps, Set<Object> seen) {
        if (value == null) {
            return null;
        }
        boolean container = value instanceof Map || value instanceof Collection || value instanceof DynamicObject;
        if (container && !seen.add(value)) {
            return "(cycle)";
        }
        try {
            if (value instanceof DynamicObject) {
                return filterDynamicObject((DynamicObject) value, privacyProps, seen);
            }
            if (value instanceof Map) {
                Map<Object, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    copy.put(entry.getKey(), isPrivacy(entry.getKey(), privacyProps)
                            ? mask(entry.getValue()) : filter(entry.getValue(), privacyProps, seen));
                }
                return copy;
            }
            if (value instanceof Collection) {
                List<Object> copy = new ArrayList<>(((Collection<?>) value).size());
                for (Object element : (Collection<?>) value) {
                    copy.add(filter(element, privacyProps, seen));
                }
                return copy;
            }
            return value;
        } finally {
            if (container) {
                seen.remove(value);
            }
        }
    }

    /**
     * The object's local values: a reference shows as its id (its companion "x_id" value), so that
     * no referenced object is loaded just to be logged.
     */
    private static Map<String, Object> filterDynamicObject(DynamicObject dynamicObject, Set<String> privacyProps,
            Set<Object> seen) {
        Map<String, Object> copy = new LinkedHashMap<>();
        DataStorage storage = dynamicObject.getDataStorage();
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            if (property instanceof BasedataProp) {
                continue;
            }
            String name = property.getName();
            Object value = storage.getLocalValue(property);
            if (isPrivacy(name, privacyProps)) {
                copy.put(name, mask(value));
            } else if (value instanceof DynamicObjectCollection || value instanceof DynamicObject) {
                copy.put(name, filter(value, privacyProps, seen));
            } else {
                copy.put(name, value);
            }
        }
        return copy;
    }

    private static boolean isPrivacy(Object key, Set<String> privacyProps) {
        return key != null && privacyProps.contains(key.toString().toLowerCase());
    }

    /**
     * The mask for a value; an empty value stays as it is, so a log still shows that none was
     * given.
     */
    private static Object mask(Object value) {
        return value == null || value.toString().isEmpty() ? value : MASK;
    }

    private static Set<String> toKeySet(Collection<String> names) {
        if (names == null) {
            return Collections.emptySet();
        }
        Set<String> keys = new HashSet<>();
        for (String name : names) {
            if (name != null) {
                keys.add(name.trim().toLowerCase());
            }
        }
        return keys;
    }

    private static Set<Object> newSeen() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
