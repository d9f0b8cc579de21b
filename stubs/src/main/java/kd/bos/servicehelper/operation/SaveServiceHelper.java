/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.servicehelper.operation;

import java.math.*;
import java.util.*;

public class SaveServiceHelper {

    public static void save(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }
}
