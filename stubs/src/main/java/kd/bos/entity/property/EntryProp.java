/*
 * Stand-in for the platform: an entry: a child collection of rows of their own type, kept in
 * their own table.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    private boolean entryMustInput;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    /**
     * The type of the entry's rows.
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
