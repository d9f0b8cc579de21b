/*
 * Stand-in for the platform: a yes/no field, kept in its column as '1' or '0'.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.utils.ObjectConverter;

public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        return value == null;
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        Boolean flag = ObjectConverter.toBoolean(value);
        return flag != null && flag;
    }

    @Override
    public String getDbType() {
        return "CHAR(1)";
    }

    @Override
    public Object toDbValue(Object value) {
        return Boolean.TRUE.equals(convert(value)) ? "1" : "0";
    }
}
