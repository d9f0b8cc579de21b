/*
 * Stand-in for the platform: the check that a required field has a value.
 */
package kd.bos.entity.validate;

public class RequiredValidator extends AbstractValidator {
}
