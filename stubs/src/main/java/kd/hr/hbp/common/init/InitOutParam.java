/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.init;

import java.math.*;
import java.util.*;

public class InitOutParam {

    public void addErrorMsg(Long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void addSuccessMsg(Long arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public Map<Long, InitOutMessage> getData() {
        throw new UnsupportedOperationException();
    }

    public Long getExecTaskId() {
        throw new UnsupportedOperationException();
    }
}
