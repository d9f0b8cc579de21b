/*
 * Stand-in for the platform: a field kept in a column; as such, a text field.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IScopeCheck;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ScopeValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValueComparator;
import kd.bos.entity.validate.IValidatorHanlder;

/**
 * A field with a column of its own. Subclasses fix other value types; this class keeps text. A
 * required field carries a {@link RequiredValidator}, a field that checks a range a
 * {@link ScopeValidator}.
 */
public class FieldProp extends DynamicProperty implements IValidatorHanlder {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public List<AbstractValidator> getValidators() {
        List<AbstractValidator> validators = new ArrayList<>(2);
        if (mustInput) {
            RequiredValidator requiredValidator = new RequiredValidator();
            requiredValidator.setValidateContext(new ValidateContext());
            validators.add(requiredValidator);
        }
        if (this instanceof IScopeCheck) {
            validators.add(new ScopeValidator());
        }
        return validators;
    }

    @Override
    public ValueComparator getValueComparator() {
        return this::isEmptyValue;
    }

    /**
     * Whether the value counts as not filled in.
     */
    protected boolean isEmptyValue(Object value) {
        String text = ObjectConverter.toText(value);
        return text == null || text.trim().isEmpty();
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return ObjectConverter.toText(value);
    }

    @Override
    public String getDbType() {
        return "VARCHAR";
    }

    @Override
    public Object fromDbValue(Object dbValue) {
        return dbValue == null ? "" : convert(dbValue);
    }
}
