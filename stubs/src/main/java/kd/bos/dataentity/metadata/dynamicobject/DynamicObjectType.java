/*
 * Stand-in for the platform: an entity type: its name, its properties and the table it is kept in.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private IDataEntityType parent;

    private String alias;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtendName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /**
     * The table the objects are kept in, or null for a type that has none (query rows).
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /**
     * The property of that name, or null.
     */
    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    /**
     * The "id" property, or null for a type without one.
     */
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return "DynamicObjectType[" + name + "]";
    }
}
