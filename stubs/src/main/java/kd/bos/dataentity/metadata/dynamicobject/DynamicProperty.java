/*
 * Stand-in for the platform: a property of an entity type, with how its value is kept in the
 * object and in its column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Base of all properties. A subclass fixes the value's Java type ({@link #convert}), its default,
 * its SQL column type and the conversion to and from that column.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private String alias;

    private LocaleString displayName;

    private boolean dbIgnore;

    private boolean enableNull;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(this);
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /**
     * The value a new object starts with.
     */
    public Object getDefaultValue() {
        return null;
    }

    /**
     * The value a new object of the owner's type starts with; a collection belongs to its owner.
     */
    public Object createDefaultValue(DynamicObject owner) {
        return getDefaultValue();
    }

    /**
     * Brings a value that a caller sets to the property's Java type.
     */
    public Object convert(Object value) {
        return value;
    }

    /**
     * The SQL type of the column, or null when the property keeps no column of its own.
     */
    public String getDbType() {
        return null;
    }

    /**
     * The value to write to the column.
     */
    public Object toDbValue(Object value) {
        return value;
    }

    /**
     * The property value for what the column holds.
     */
    public Object fromDbValue(Object dbValue) {
        return convert(dbValue);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
