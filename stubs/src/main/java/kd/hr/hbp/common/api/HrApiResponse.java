/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.api;

import java.math.*;
import java.util.*;

public class HrApiResponse<T> {

    public HrApiResponse() {
    }

    public static <T> HrApiResponse<T> fail(String arg0, String arg1) {
        throw new UnsupportedOperationException();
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

    public void setData(T arg0) {
        throw new UnsupportedOperationException();
    }

    public void setErrorMessage(String arg0) {
        throw new UnsupportedOperationException();
    }
}
