/*
 * Stand-in for the platform: a field that carries validators.
 */
package kd.bos.entity.validate;

import java.util.List;

public interface IValidatorHanlder {

    List<AbstractValidator> getValidators();

    ValueComparator getValueComparator();
}
