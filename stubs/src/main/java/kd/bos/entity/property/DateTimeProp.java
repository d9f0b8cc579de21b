/*
 * Stand-in for the platform: a date-and-time field.
 */
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.utils.ObjectConverter;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name) {
        super(name);
        setEnableNull(true);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        return value == null;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return ObjectConverter.toDate(value);
    }

    @Override
    public String getDbType() {
        return "TIMESTAMP";
    }

    @Override
    public Object toDbValue(Object value) {
        Date date = ObjectConverter.toDate(value);
        return date == null ? null : new Timestamp(date.getTime());
    }

    @Override
    public Object fromDbValue(Object dbValue) {
        return convert(dbValue);
    }
}
