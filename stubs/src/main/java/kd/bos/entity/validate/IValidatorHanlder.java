/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.validate;

import java.math.*;
import java.util.*;

public interface IValidatorHanlder {

    List<AbstractValidator> getValidators();

    ValueComparator getValueComparator();
}
