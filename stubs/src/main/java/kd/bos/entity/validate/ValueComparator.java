/*
 * Stand-in for the platform: tells whether a field's value counts as empty.
 */
package kd.bos.entity.validate;

public interface ValueComparator {

    /**
     * True when the value counts as empty for the field.
     */
    boolean compareValue(Object value);
}
