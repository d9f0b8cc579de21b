/*
 * Stand-in for the platform: one row of a data set.
 */
package kd.bos.algo;

public interface Row {

    /**
     * The value of the field at that position of the select list.
     */
    Object get(int index);
}
