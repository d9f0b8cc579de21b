/*
 * Stand-in for the platform: SKELETON
 */
package kd.sdk.hr.hrmp.hrpi.extpoint.dto;

import java.math.*;
import java.util.*;

public class PersonSerLenDto {

    public PersonSerLenDto(List<Long> arg0, Date arg1, Date arg2, BigDecimal arg3, Map<Long,Map<String,Double>> arg4) {
    }

    public PersonSerLenDto(List<Long> arg0, Date arg1, Date arg2, BigDecimal arg3, Map<Long,Long> arg4, Map<Long,Long> arg5, Map<Long,Map<String,Double>> arg6) {
    }

    public boolean isEnableExt() {
        throw new UnsupportedOperationException();
    }
}
