/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public class PersonGenericRedundancyRelate {

    public PersonGenericRedundancyRelate(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) {
    }

    public String getRedundancyEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public String getRedundancyField() {
        throw new UnsupportedOperationException();
    }

    public String getRedundancyRelateField() {
        throw new UnsupportedOperationException();
    }

    public String getSourceEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public String getSourceField() {
        throw new UnsupportedOperationException();
    }

    public String getSourceRelateField() {
        throw new UnsupportedOperationException();
    }
}
