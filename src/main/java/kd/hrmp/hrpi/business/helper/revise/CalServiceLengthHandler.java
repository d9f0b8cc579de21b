/* SKELETON */
package kd.hrmp.hrpi.business.helper.revise;

import java.math.*;
import java.util.*;

public class CalServiceLengthHandler {

    public static Map<Long,BigDecimal> calcEmpentrelContinuation(List<kd.bos.dataentity.entity.DynamicObject> arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }
}
