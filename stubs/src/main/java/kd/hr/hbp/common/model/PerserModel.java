/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.model;

import java.math.*;
import java.util.*;

public class PerserModel {

    public PerserModel() {
    }

    public Object getComserCount() {
        throw new UnsupportedOperationException();
    }

    public long getPersonId() {
        throw new UnsupportedOperationException();
    }

    public void setAdjustTime(BigDecimal arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEmployeeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setJoincomDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPersonId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUseDate(Date arg0) {
        throw new UnsupportedOperationException();
    }
}
