/*
 * Stand-in for the platform: emptiness check and deep copy of values, entity objects included.
 */
package kd.hr.hbp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataStorage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;

/**
 * Emptiness check and deep copy of values, entity objects included.
 */
public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * True for null, an empty character sequence, an empty collection, an empty map and an empty
     * array. Any other value, including a number 0, a date or an entity object, is not empty.
     */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    /**
     * A deep copy of the value.
     * <ul>
     * <li>An entity object becomes a new object of the same type with the same values: its own
     * entry rows are copied in turn, while referenced base-data objects are shared, as they belong
     * to their own entity. A reference known only by its id stays known by that id.</li>
     * <li>A collection of entity objects becomes a collection of the same type and parent holding
     * copies of its objects.</li>
     * <li>A date becomes an equal new date; any other serializable value is copied through
     * serialization. Null gives null.</li>
     * </ul>
     *
     * @throws IllegalArgumentException when the value is none of these
     */
    public static Object clone(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return cloneDynamicObject((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = source instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType(), source.getParent())
                    : new DynamicObjectCollection(source.getDynamicObjectType(), source.getParent());
            copyRows(source, copy);
            return copy;
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        if (value instanceof Serializable) {
            return cloneBySerialization((Serializable) value);
        }
        throw new IllegalArgumentException("Cannot copy a " + value.getClass().getName());
    }

    /**
     * Copies the object's values into a new object of its type. The ids of references go first,
     * then every other value; a reference whose object is not loaded is left to its id, so the copy
     * loads it when it is read, as the original would.
     */
    private static DynamicObject cloneDynamicObject(DynamicObject source) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        DataStorage storage = source.getDataStorage();
        List<IDataEntityProperty> others = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId()) {
                copy.set(property, storage.getLocalValue(property));
            } else {
                others.add(property);
            }
        }
        for (IDataEntityProperty property : others) {
            Object value = storage.getLocalValue(property);
            if (value instanceof DynamicObjectCollection) {
                Object target = copy.getDataStorage().getLocalValue(property);
                if (target instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) target;
                    rows.clear();
                    copyRows((DynamicObjectCollection) value, rows);
                } else {
                    copy.set(property, clone(value));
                }
            } else if (property instanceof BasedataProp) {
                if (value != null) {
                    copy.set(property, value);
                }
            } else {
                copy.set(property, copyFieldValue(value));
            }
        }
        return copy;
    }

    /**
     * A field value the copy may own: dates and multi-language texts are mutable and are copied,
     * anything else (texts, numbers, flags) is immutable and is shared.
     */
    private static Object copyFieldValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).clone();
        }
        return value;
    }

    private static void copyRows(DynamicObjectCollection source, DynamicObjectCollection target) {
        for (DynamicObject row : source) {
            target.add(row == null ? null : cloneDynamicObject(row));
        }
    }

    private static Object cloneBySerialization(Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot copy a " + value.getClass().getName(), e);
        }
    }
}
