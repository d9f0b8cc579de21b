/*
 * Stand-in for the platform: a whole-number field kept as a long.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.utils.ObjectConverter;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LongProp(String name) {
        super(name);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        Long number = ObjectConverter.toLong(value);
        return number == null || number == 0L;
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        Long number = ObjectConverter.toLong(value);
        return number == null ? 0L : number;
    }

    @Override
    public String getDbType() {
        return "BIGINT";
    }
}
