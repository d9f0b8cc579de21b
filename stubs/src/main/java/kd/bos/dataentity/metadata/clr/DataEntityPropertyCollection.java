/*
 * Stand-in for the platform: the ordered properties of an entity type, also found by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName(), property);
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    /**
     * The property of that name, or null.
     */
    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }
}
