/*
 * Stand-in for the platform: the ordered properties of an entity type, also found by name, whatever
 * its case.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The property of that name, or null.
     */
    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }
}
