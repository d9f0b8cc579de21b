/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.permission.model;

import java.math.*;
import java.util.*;

public class UserParam {

    public UserParam() {
    }

    public Map<String, Object> getDataMap() {
        throw new UnsupportedOperationException();
    }

    public Long getId() {
        throw new UnsupportedOperationException();
    }

    public String getMsg() {
        throw new UnsupportedOperationException();
    }

    public boolean isSuccess() {
        throw new UnsupportedOperationException();
    }

    public void setDataMap(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setId(Long arg0) {
        throw new UnsupportedOperationException();
    }
}
