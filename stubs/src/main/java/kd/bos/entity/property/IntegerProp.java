/*
 * Stand-in for the platform: an integer field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.utils.ObjectConverter;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        Integer number = ObjectConverter.toInteger(value);
        return number == null || number == 0;
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        Integer number = ObjectConverter.toInteger(value);
        return number == null ? 0 : number;
    }

    @Override
    public String getDbType() {
        return "INT";
    }
}
