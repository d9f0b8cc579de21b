/*
 * Stand-in for the platform: the options of one operation run, as named text variables.
 */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options handed to an operation (save, delete, ...): named text variables that the operation and
 * its plug-ins read, e.g. "ishasright" = "true".
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    private OperateOption() {
    }

    /**
     * Creates an option set without variables.
     */
    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * Sets the variable, replacing any earlier value.
     */
    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /**
     * Returns the value of the variable, or null when it is not set.
     */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /**
     * Tells whether the variable is set.
     */
    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    @Override
    public String toString() {
        return "OperateOption" + variables;
    }
}
