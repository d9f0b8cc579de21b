/*
 * Stand-in for the platform: a drop-down field: a code out of a list of items, each with a name.
 */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> items = new LinkedHashMap<>();

    private String defaultCode = "";

    public ComboProp(String name) {
        super(name);
    }

    /**
     * Sets the code a new object starts with: "" unless the entity's design names one, or null
     * where the design leaves the field empty until the code fills it.
     */
    public void setDefaultCode(String defaultCode) {
        this.defaultCode = defaultCode;
    }

    @Override
    public Object getDefaultValue() {
        return defaultCode;
    }

    /**
     * Adds an item: its code and the name shown for it.
     */
    public void addItem(String value, String name) {
        items.put(value, name);
    }

    /**
     * The name shown for the item with that code, or null.
     */
    public String getItemByName(String value) {
        return items.get(value);
    }

    public boolean isExistItem(String value) {
        return items.containsKey(value);
    }

    /**
     * A code as text; a yes/no value as "1" or "0".
     */
    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return super.convert(value);
    }
}
