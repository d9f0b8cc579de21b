/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.math.*;
import java.util.*;

public class HisResponse<T> {

    public HisResponse() {
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public T getData() {
        throw new UnsupportedOperationException();
    }

    public String getErrorMessage() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setErrorMessage(String arg0) {
        throw new UnsupportedOperationException();
    }
}
