/* SKELETON */
package kd.hrmp.hrpi.common.entity;

import java.math.*;
import java.util.*;

public class ChangePrimaryEntity {

    public ChangePrimaryEntity() {
    }

    public Date getUpdateDate() {
        throw new UnsupportedOperationException();
    }

    public void setUpdateDate(Date arg0) {
        throw new UnsupportedOperationException();
    }
}
