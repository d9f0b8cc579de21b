/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.init;

import java.math.*;
import java.util.*;

public class InitInParam {

    public Long getBatchNumber() {
        throw new UnsupportedOperationException();
    }

    public String getEntityNumber() {
        throw new UnsupportedOperationException();
    }

    public Object getExecTaskId() {
        throw new UnsupportedOperationException();
    }

    public Map<String,Object> getOther() {
        throw new UnsupportedOperationException();
    }
}
