/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.operate.result;

import java.math.*;
import java.util.*;

public class OperationResult {

    public OperationResult() {
    }

    public boolean isSuccess() {
        throw new UnsupportedOperationException();
    }

    public void setMessage(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSuccess(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
