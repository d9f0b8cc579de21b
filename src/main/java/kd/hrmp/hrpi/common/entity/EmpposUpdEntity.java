/* SKELETON */
package kd.hrmp.hrpi.common.entity;

import java.math.*;
import java.util.*;

public class EmpposUpdEntity {

    public EmpposUpdEntity() {
    }

    public List<Long> getAdminOrgIds() {
        throw new UnsupportedOperationException();
    }

    public List<Long> getJobIds() {
        throw new UnsupportedOperationException();
    }

    public List<Long> getPositionIds() {
        throw new UnsupportedOperationException();
    }

    public List<Long> getStdPositionIds() {
        throw new UnsupportedOperationException();
    }
}
