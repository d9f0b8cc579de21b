/* SKELETON */
package kd.hrmp.hrpi.common.entity;

import java.math.*;
import java.util.*;

public class OnePerMoreEmpInitEntity {

    public OnePerMoreEmpInitEntity(String arg0, boolean arg1, long arg2) {
    }

    public long getPersonId() {
        throw new UnsupportedOperationException();
    }

    public boolean isPersonCreateFlag() {
        throw new UnsupportedOperationException();
    }
}
