/*
 * Stand-in for the platform: an entity object whose properties come from its type.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Holds one value per property of its type. A base-data property {@code x} holds what it was set
 * to, the referenced object or its id, and its companion {@code x_id} the id; setting either keeps
 * both right. A reference read from the store, or set through {@code x_id}, is loaded when it is
 * first read; one set to an id reads back as that id, though paths and getDynamicObject read
 * through it to the stored object. {@code get("a.b")} reads through
 * references, a field that a referenced query result lacks from the stored object. Reading or
 * setting a property the type doesn't have fails.
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new HashMap<>();

    /**
     * References known by id whose object is not loaded yet.
     */
    private final Set<String> unloadedReferences = new HashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
        for (IDataEntityProperty property : dynamicObjectType.getProperties()) {
            Object defaultValue = ((DynamicProperty) property).createDefaultValue(this);
            if (defaultValue != null) {
                values.put(property.getName(), defaultValue);
            }
        }
    }

    public DynamicObject(DynamicObjectType dynamicObjectType, Long pkValue) {
        this(dynamicObjectType);
        set("id", pkValue);
    }

    public IDataEntityType getDataEntityType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    @Override
    public Object getPkValue() {
        return dynamicObjectType.getPrimaryKey() == null ? null : values.get("id");
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType.getProperty(name) != null;
    }

    public DataStorage getDataStorage() {
        return property -> values.get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && dynamicObjectType.getProperty(name.substring(0, dot)) != null) {
            Object head = referenceOf(dynamicObjectType.getProperty(name.substring(0, dot)), get(name.substring(0, dot)));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return readThrough(dynamicObjectType.getProperty(name.substring(0, dot)), (DynamicObject) head,
                        name.substring(dot + 1));
            }
        }
        throw propertyMissing(name);
    }

    /**
     * Reads a path through a referenced object. A reference set from a query holds only the fields
     * that query selected; a field of the referenced entity beyond those is read from the stored
     * object, as the reference stands for the whole base data. A field the entity lacks still fails.
     */
    private static Object readThrough(DynamicProperty property, DynamicObject reference, String path) {
        int dot = path.indexOf('.');
        String field = dot > 0 ? path.substring(0, dot) : path;
        if (property instanceof BasedataProp && !reference.containsProperty(field)) {
            DynamicObject stored = ((BasedataProp) property).loadReference(reference.getPkValue());
            if (stored != null) {
                return stored.get(path);
            }
        }
        return reference.get(path);
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        if (unloadedReferences.remove(name)) {
            BasedataProp basedataProp = (BasedataProp) property;
            Object id = values.get(basedataProp.getRefIdPropName());
            values.put(name, basedataProp.loadReference(id));
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        if (property == null) {
            throw propertyMissing(name);
        }
        set(property, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        String name = property.getName();
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            String idName = basedataProp.getRefIdPropName();
            if (value == null || value instanceof DynamicObject) {
                values.put(name, value);
                values.put(idName, value == null ? 0L : ObjectConverter.toLong(((DynamicObject) value).getPkValue()));
            } else {
                Long refId = ObjectConverter.toLong(value);
                values.put(name, refId);
                values.put(idName, refId == null ? 0L : refId);
            }
            unloadedReferences.remove(name);
        } else if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId()) {
            setReferenceId(((PKFieldProp) property).getRefPropName(), name, value);
        } else {
            values.put(name, ((DynamicProperty) property).convert(value));
        }
    }

    /**
     * Sets the id of a reference; what the reference holds stays when it is of that id already,
     * else it is read anew when next read.
     */
    private void setReferenceId(String refName, String idName, Object id) {
        Long refId = ObjectConverter.toLong(id);
        values.put(idName, refId == null ? 0L : refId);
        Object held = values.get(refName);
        Object heldId = held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : held;
        if (refId != null && held != null && refId.equals(ObjectConverter.toLong(heldId))) {
            return;
        }
        values.remove(refName);
        if (refId != null && refId != 0L) {
            unloadedReferences.add(refName);
        } else {
            unloadedReferences.remove(refName);
        }
    }

    public long getLong(String name) {
        Long value = ObjectConverter.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Integer value = ObjectConverter.toInteger(get(name));
        return value == null ? 0 : value;
    }

    public boolean getBoolean(String name) {
        Boolean value = ObjectConverter.toBoolean(get(name));
        return value != null && value;
    }

    public BigDecimal getBigDecimal(String name) {
        return ObjectConverter.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return ObjectConverter.toDate(get(name));
    }

    /**
     * The text of the value; a multi-language value gives its current-language text.
     */
    public String getString(Object name) {
        Object value = name instanceof IDataEntityProperty ? get((IDataEntityProperty) name) : get(String.valueOf(name));
        return ObjectConverter.toText(value);
    }

    /**
     * The object a reference holds; one set by its id is read from the store.
     */
    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) referenceOf(dynamicObjectType.getProperty(name), get(name));
    }

    /**
     * The referenced object for the value a base-data property holds: the object itself, or, for
     * an id it was set to, the stored object with that id.
     */
    private static Object referenceOf(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp && value instanceof Number) {
            return ((BasedataProp) property).loadReference(value);
        }
        return value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    private KDException propertyMissing(String name) {
        return new KDException(new ErrorCode("bos.property.missing", "Entity %s has no property %s."),
                dynamicObjectType.getName(), name);
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + "(" + values.get("id") + ")";
    }
}
