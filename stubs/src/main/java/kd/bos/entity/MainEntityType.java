/*
 * Stand-in for the platform: the type of an entity's main objects.
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private List<String> templates = Collections.emptyList();

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * The field templates the entity inherits, e.g. "linetimeseq".
     */
    public List<String> getTemplates() {
        return templates;
    }

    public void setTemplates(List<String> templates) {
        this.templates = templates;
    }

    /**
     * The property of that name on the main type, else on one of its entries; null if none.
     */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperties().get(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty candidate : getProperties()) {
            if (candidate instanceof EntryProp) {
                IDataEntityProperty entryProperty =
                        ((EntryProp) candidate).getDynamicCollectionItemPropertyType().getProperties().get(name);
                if (entryProperty != null) {
                    return entryProperty;
                }
            }
        }
        return null;
    }

    /**
     * The fields of the main type by name, in their order: neither the primary key, nor the
     * companion id of a reference, nor an entry. A new map on each call.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof PKFieldProp) && !(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
