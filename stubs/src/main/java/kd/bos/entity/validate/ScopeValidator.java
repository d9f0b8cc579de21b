/*
 * Stand-in for the platform: the check that a field's value lies in its allowed range.
 */
package kd.bos.entity.validate;

public class ScopeValidator extends AbstractValidator {
}
