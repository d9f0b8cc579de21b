/*
 * Stand-in for the platform: a check that a field's value must pass.
 */
package kd.bos.entity.validate;

public abstract class AbstractValidator {

    private ValidateContext validateContext;

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }
}
