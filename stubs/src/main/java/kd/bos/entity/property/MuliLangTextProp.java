/*
 * Stand-in for the platform: a text field in several languages. Its column keeps the text of the
 * current language.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp(String name) {
        super(name);
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        String text = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : null;
        return text == null || text.trim().isEmpty();
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof Map) {
            localeValue.putAll((Map<String, String>) value);
        } else if (value != null) {
            localeValue.setLocaleValue(value.toString());
        }
        return localeValue;
    }

    @Override
    public Object toDbValue(Object value) {
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    @Override
    public Object fromDbValue(Object dbValue) {
        return convert(dbValue);
    }
}
