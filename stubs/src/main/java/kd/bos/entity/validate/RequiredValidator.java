/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.validate;

import java.math.*;
import java.util.*;

public class RequiredValidator extends AbstractValidator {

    public ValidateContext getValidateContext() {
        throw new UnsupportedOperationException();
    }
}
