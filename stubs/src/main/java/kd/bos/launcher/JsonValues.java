/*
 * Stand-in for the platform: turns the launcher's JSON into the Java values a method takes, and
 * its results into JSON.
 */
package kd.bos.launcher;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.HostFormView;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * JSON to Java: an object becomes a map and an array a list; whole numbers become Long, other
 * numbers Double, and texts that read "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" become dates, unless
 * the parameter asks for another type (the keys of a map too, e.g. the Long keys of a
 * Map&lt;Long, Object&gt;). A DynamicObject argument is {"entity": ..., "id": ...} for a stored
 * object, or {"entity": ..., field: value, ...} for a new one; an object of that form inside a map
 * or list becomes a DynamicObject too, and a list of such objects a DynamicObjectCollection. A
 * view argument (IFormView, given as any object, e.g. {}) is the view of a host form that logs what
 * it is asked to show. Other classes are filled through their setters.
 */
final class JsonValues {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    private JsonValues() {
    }

    /**
     * The JSON value as plain Java values.
     */
    @SuppressWarnings("unchecked")
    static <T> T toJava(Object json) {
        return (T) toType(json, Object.class);
    }

    static Object toType(Object json, Type type) {
        Class<?> raw = rawClass(type);
        if (json == null) {
            return raw.isPrimitive() ? toType(0, type) : null;
        }
        if (DynamicObject.class.isAssignableFrom(raw)) {
            return toDynamicObject((JSONObject) json);
        }
        if (raw == IFormView.class) {
            return new HostFormView();
        }
        if (raw == DynamicObjectCollection.class || (raw == Object.class && namesEntities(json))) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (Object item : (JSONArray) json) {
                collection.add(toDynamicObject((JSONObject) item));
            }
            return collection;
        }
        if (raw.isArray()) {
            JSONArray items = (JSONArray) json;
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, toType(items.get(i), raw.getComponentType()));
            }
            return array;
        }
        if (json instanceof JSONArray && (raw == Object.class || Collection.class.isAssignableFrom(raw))) {
            Type itemType = typeArgument(type, 0);
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (JSONArray) json) {
                items.add(toType(item, itemType));
            }
            return items;
        }
        if (json instanceof JSONObject && raw == Object.class && namesEntity((JSONObject) json)) {
            return toDynamicObject((JSONObject) json);
        }
        if (json instanceof JSONObject && raw == Object.class && namesInteger((JSONObject) json)) {
            return ((JSONObject) json).getInteger("int");
        }
        if (json instanceof JSONObject && (raw == Object.class || Map.class.isAssignableFrom(raw))) {
            Type keyType = typeArgument(type, 0);
            Type valueType = typeArgument(type, 1);
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                Object key = keyType == Object.class ? entry.getKey() : toType(entry.getKey(), keyType);
                map.put(key, toType(entry.getValue(), valueType));
            }
            return map;
        }
        if (json instanceof JSONObject) {
            return toBean((JSONObject) json, raw);
        }
        return toScalar(json, raw);
    }

    private static Object toScalar(Object json, Class<?> raw) {
        if (raw == Object.class) {
            if (json instanceof Integer || json instanceof Long || json instanceof Short) {
                return ((Number) json).longValue();
            }
            if (json instanceof BigDecimal) {
                return ((BigDecimal) json).doubleValue();
            }
            if (json instanceof String && DATE.matcher((String) json).matches()) {
                return ObjectConverter.toDate(json);
            }
            return json;
        }
        if (raw == String.class) {
            return json.toString();
        }
        if (raw == Long.class || raw == long.class) {
            return ObjectConverter.toLong(json);
        }
        if (raw == Integer.class || raw == int.class) {
            return ObjectConverter.toInteger(json);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return ObjectConverter.toBoolean(json);
        }
        if (raw == BigDecimal.class) {
            return ObjectConverter.toBigDecimal(json);
        }
        if (raw == Double.class || raw == double.class) {
            return ObjectConverter.toBigDecimal(json).doubleValue();
        }
        if (Date.class.isAssignableFrom(raw)) {
            return ObjectConverter.toDate(json);
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(json.toString())) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("Can't read " + json + " as " + raw.getSimpleName());
    }

    private static DynamicObject toDynamicObject(JSONObject json) {
        String entity = json.getString("entity");
        if (json.size() == 2 && json.containsKey("id")) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(json.getLong("id"), entity);
            if (stored == null) {
                throw new IllegalArgumentException(String.format("No %s with id %s.", entity, json.get("id")));
            }
            return stored;
        }
        DynamicObject object = EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if (!"entity".equals(field.getKey())) {
                object.set(field.getKey(), toFieldValue(field.getValue()));
            }
        }
        return object;
    }

    /**
     * The value of a field of an entity object: a text as it is, which the property converts by
     * its own kind (so a text field keeps a date-like text), anything else as {@link #toJava}.
     */
    static Object toFieldValue(Object json) {
        return json instanceof String ? json : toJava(json);
    }

    /**
     * Whether an untyped JSON object stands for an entity object: its "entity" names a known
     * entity, e.g. the rows under "hisDyns" in the parameter map of the generic person service.
     */
    private static boolean namesEntity(JSONObject json) {
        Object entity = json.get("entity");
        return entity instanceof String && EntityMetadataCache.exists((String) entity);
    }

    /**
     * Whether an untyped JSON object stands for an Integer: {"int": n}, for a map value that the
     * module casts to int or Integer (e.g. a page size), where a plain whole number gives a Long.
     */
    private static boolean namesInteger(JSONObject json) {
        return json.size() == 1 && json.get("int") instanceof Integer;
    }

    /**
     * Whether an untyped JSON array holds entity objects only (see {@link #namesEntity}); it then
     * becomes a DynamicObjectCollection.
     */
    private static boolean namesEntities(Object json) {
        if (!(json instanceof JSONArray) || ((JSONArray) json).isEmpty()) {
            return false;
        }
        for (Object item : (JSONArray) json) {
            if (!(item instanceof JSONObject) || !namesEntity((JSONObject) item)) {
                return false;
            }
        }
        return true;
    }

    private static Object toBean(JSONObject json, Class<?> raw) {
        try {
            Object bean = raw.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> field : json.entrySet()) {
                String setter = "set" + Character.toUpperCase(field.getKey().charAt(0)) + field.getKey().substring(1);
                Method method = null;
                for (Method candidate : raw.getMethods()) {
                    if (candidate.getName().equals(setter) && candidate.getParameterCount() == 1) {
                        method = candidate;
                    }
                }
                if (method == null) {
                    throw new IllegalArgumentException(raw.getSimpleName() + " has no field " + field.getKey());
                }
                method.invoke(bean, toType(field.getValue(), method.getGenericParameterTypes()[0]));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't build " + raw.getSimpleName() + ": " + e, e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > index) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[index];
            return argument instanceof Class || argument instanceof ParameterizedType ? argument : Object.class;
        }
        return Object.class;
    }

    /**
     * A result as JSON values: an entity object as its fields (a reference as its id under
     * "x_id"), collections and arrays as lists, dates as text, other objects by their getters.
     */
    static Object toJson(Object value) {
        return toJson(value, new HashSet<>());
    }

    private static Object toJson(Object value, Set<Object> seen) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> fields = new LinkedHashMap<>();
            for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
                if (!(property instanceof BasedataProp)) {
                    fields.put(property.getName(), toJson(object.getDataStorage().getLocalValue(property), seen));
                }
            }
            return fields;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toJson(entry.getValue(), seen));
            }
            return map;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    list.add(toJson(item, seen));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(toJson(Array.get(value, i), seen));
                }
            }
            return list;
        }
        if (!seen.add(value)) {
            return String.valueOf(value);
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            boolean isGetter = getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())
                    && getter.getDeclaringClass() != Object.class
                    && ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2));
            if (isGetter) {
                String key = name.startsWith("get") ? name.substring(3) : name.substring(2);
                try {
                    bean.put(Character.toLowerCase(key.charAt(0)) + key.substring(1), toJson(getter.invoke(value), seen));
                } catch (ReflectiveOperationException e) {
                    bean.put(key, String.valueOf(e.getCause()));
                }
            }
        }
        return bean.isEmpty() ? String.valueOf(value) : bean;
    }
}
