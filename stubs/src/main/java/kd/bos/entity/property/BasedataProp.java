/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.property;

import java.math.*;
import java.util.*;

public class BasedataProp {

    public Object getDisplayProp() {
        throw new UnsupportedOperationException();
    }

    public String getNumberProp() {
        throw new UnsupportedOperationException();
    }

    public boolean isMustInput() {
        throw new UnsupportedOperationException();
    }
}
