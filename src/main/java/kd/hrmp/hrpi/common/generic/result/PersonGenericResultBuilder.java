/* SKELETON */
package kd.hrmp.hrpi.common.generic.result;

import java.math.*;
import java.util.*;

public class PersonGenericResultBuilder {

    public Map<String,Object> buildResult() {
        throw new UnsupportedOperationException();
    }

    public PersonGenericResultBuilder fail() {
        throw new UnsupportedOperationException();
    }

    public PersonGenericResultBuilder message(String arg0) {
        throw new UnsupportedOperationException();
    }
}
