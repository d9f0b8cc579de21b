package kd.hrmp.hrpi.common.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/**
 * Reads of entity objects that the person module needs in many places: the id held by a
 * reference, the entity a collection belongs to and its properties.
 */
public final class HRPIDynamicObjectUtil {

    private static final String ID_SUFFIX = "_id";

    private static final String DOT_ID = ".id";

    private static final String MULTI_BASEDATA_ID = "fbasedataid_id";

    private HRPIDynamicObjectUtil() {
    }

    /**
     * Whether a switch value held as text is on: "1" or "true" (in any case).
     */
    public static boolean booleanValueIsTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * The id a property of the object holds.
     * <p>
     * For a base-data reference {@code x} the id comes from its companion {@code x_id}, so the
     * referenced object is not loaded. Otherwise the value decides: a referenced object gives its
     * primary key, a number or numeric text gives itself, a multi-select value gives the id of its
     * first selected item. An empty or non-numeric value gives 0. Plain query rows that carry only
     * {@code x_id} or {@code x.id} give that. Reading a property the object's type doesn't have
     * fails, as reading it directly does.
     */
    public static long getBasicDataValue(DynamicObject dynamicObject, String propertyName) {
        String idPropertyName = propertyName + ID_SUFFIX;
        if (!dynamicObject.containsProperty(propertyName)) {
            // Plain query rows may carry only the id, named "x_id" or "x.id".
            if (dynamicObject.containsProperty(idPropertyName)) {
                return dynamicObject.getLong(idPropertyName);
            }
            if (dynamicObject.containsProperty(propertyName + DOT_ID)) {
                return dynamicObject.getLong(propertyName + DOT_ID);
            }
        }
        if (dynamicObject.containsProperty(idPropertyName)) {
            long id = dynamicObject.getLong(idPropertyName);
            if (id != 0L) {
                return id;
            }
        }
        return toId(dynamicObject.get(propertyName));
    }

    /**
     * The id the base-data property of the object holds; see
     * {@link #getBasicDataValue(DynamicObject, String)}.
     */
    public static long getBasicDataValue(DynamicObject dynamicObject, BasedataProp basedataProp) {
        return getBasicDataValue(dynamicObject, basedataProp.getName());
    }

    /**
     * The number of the entity the collection's objects belong to, or null for an empty
     * collection made without a type.
     */
    public static String getEntityNumber(DynamicObjectCollection dynamicObjectCollection) {
        DynamicObjectType type = dynamicObjectCollection.getDynamicObjectType();
        if (type == null) {
            return null;
        }
        String extendName = type.getExtendName();
        return extendName == null || extendName.isEmpty() ? type.getName() : extendName;
    }

    /**
     * The properties of the collection's objects; an empty collection of properties for an empty
     * collection made without a type.
     */
    public static DataEntityPropertyCollection getProperties(DynamicObjectCollection dynamicObjectCollection) {
        DynamicObjectType type = dynamicObjectCollection.getDynamicObjectType();
        return type == null ? new DataEntityPropertyCollection() : type.getProperties();
    }

    private static long toId(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(MULTI_BASEDATA_ID)) {
                    return ((DynamicObject) item).getLong(MULTI_BASEDATA_ID);
                }
                return toId(item);
            }
            return 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
