/* SKELETON */
package kd.hrmp.hrpi.common.util;

import java.math.*;
import java.util.*;

public class HRPIDynamicObjectUtil {

    public static boolean booleanValueIsTrue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static long getBasicDataValue(kd.bos.dataentity.entity.DynamicObject arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static long getBasicDataValue(kd.bos.dataentity.entity.DynamicObject arg0, kd.bos.entity.property.BasedataProp arg1) {
        throw new UnsupportedOperationException();
    }

    public static String getEntityNumber(kd.bos.dataentity.entity.DynamicObjectCollection arg0) {
        throw new UnsupportedOperationException();
    }

    public static kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties(kd.bos.dataentity.entity.DynamicObjectCollection arg0) {
        throw new UnsupportedOperationException();
    }
}
