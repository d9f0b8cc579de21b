/*
 * Stand-in for the platform: base values shared by the HR applications.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

/**
 * Base values shared by the HR applications.
 */
public class HRBaseUtils {

    private HRBaseUtils() {
    }

    /**
     * The end date of anything that has not ended: 2999-12-31 00:00:00 in the default time zone,
     * the same day as {@link HRDateTimeUtils#getSysMaxDate()}. A new object on each call.
     */
    public static Date getMaxEndDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }
}
