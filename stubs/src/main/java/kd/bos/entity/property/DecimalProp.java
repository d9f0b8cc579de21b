/*
 * Stand-in for the platform: a decimal field.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.ObjectConverter;

/**
 * Keeps a BigDecimal. What the column gives back loses the trailing zeros of its fixed scale, so
 * a value reads back as it was written and zero as {@link BigDecimal#ZERO}.
 */
public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        BigDecimal number = ObjectConverter.toBigDecimal(value);
        return number == null || number.signum() == 0;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal number = ObjectConverter.toBigDecimal(value);
        return number == null ? BigDecimal.ZERO : number;
    }

    @Override
    public String getDbType() {
        return "NUMERIC(38,10)";
    }

    @Override
    public Object fromDbValue(Object dbValue) {
        BigDecimal number = ObjectConverter.toBigDecimal(dbValue);
        if (number == null || number.signum() == 0) {
            return BigDecimal.ZERO;
        }
        number = number.stripTrailingZeros();
        return number.scale() < 0 ? number.setScale(0) : number;
    }
}
