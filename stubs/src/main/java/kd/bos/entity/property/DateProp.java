/*
 * Stand-in for the platform: a date field.
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name);
    }
}
