/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper.operation;

import java.math.*;
import java.util.*;

public class OperationServiceHelper {

    public static kd.bos.entity.operate.result.OperationResult executeOperate(String arg0, String arg1, kd.bos.dataentity.entity.DynamicObject[] arg2, kd.bos.dataentity.OperateOption arg3) {
        throw new UnsupportedOperationException();
    }
}
