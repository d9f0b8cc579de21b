/* SKELETON */
package kd.hrmp.hrpi.common.model.charge;

import java.math.*;
import java.util.*;

public class QueryTagParam {

    public QueryTagParam() {
    }

    public Date getDate() {
        throw new UnsupportedOperationException();
    }

    public Long getDepId() {
        throw new UnsupportedOperationException();
    }

    public Long getPersonId() {
        throw new UnsupportedOperationException();
    }

    public void setDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDepId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPersonId(Long arg0) {
        throw new UnsupportedOperationException();
    }
}
