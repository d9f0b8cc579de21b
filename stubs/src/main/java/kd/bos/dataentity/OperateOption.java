/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity;

import java.math.*;
import java.util.*;

public class OperateOption {

    public static OperateOption create() {
        throw new UnsupportedOperationException();
    }

    public void setVariableValue(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
