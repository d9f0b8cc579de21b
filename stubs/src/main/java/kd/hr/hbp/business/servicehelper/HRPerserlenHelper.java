/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.servicehelper;

import java.math.*;
import java.util.*;

public class HRPerserlenHelper {

    public static BigDecimal calcComsercountByPid(Date arg0, BigDecimal arg1, long arg2, Date arg3) {
        throw new UnsupportedOperationException();
    }

    public static BigDecimal calcYearsDiffNew(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static BigDecimal calcYearsDiffWithRoundingMode(Date arg0, Date arg1, RoundingMode arg2) {
        throw new UnsupportedOperationException();
    }

    public static Date getAddMonthDate(Date arg0, Date arg1, BigDecimal arg2) {
        throw new UnsupportedOperationException();
    }

    public static void getBatchCalcComsercount(List<kd.hr.hbp.common.model.PerserModel> arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getSocialWorkage(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }
}
