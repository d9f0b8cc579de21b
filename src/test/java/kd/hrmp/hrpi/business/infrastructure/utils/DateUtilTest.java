/*
 * Checks DateUtil's day difference, next-day test and epoch conversion against instants built from
 * a start date plus whole hours.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class DateUtilTest {

    private static final long HOUR = 3_600_000L;

    @Test
    void daysDiffTruncatesToOneDecimalAndIsZeroForReversedOrMissingDates() {
        Date start = DateUtil.getDateByString("2024-03-01", "yyyy-MM-dd");
        // 36 hours is exactly 1.5 days, while 35 hours is 1.458 days and comes out 1.4, so the
        // result is truncated, not rounded. An end before the start, or a null end, gives ZERO.
        assertEquals(new BigDecimal("1.5"), DateUtil.calcDaysDiff(new Date(start.getTime() + 36 * HOUR), start));
        assertEquals(new BigDecimal("1.4"), DateUtil.calcDaysDiff(new Date(start.getTime() + 35 * HOUR), start));
        assertEquals(BigDecimal.ZERO, DateUtil.calcDaysDiff(start, new Date(start.getTime() + HOUR)));
        assertEquals(BigDecimal.ZERO, DateUtil.calcDaysDiff(null, start));
    }

    @Test
    void nextDayIgnoresTimeOfDay() {
        // Only the calendar day counts: 23:00 and 01:00, two hours apart, are next days, while 1
        // March is two days after 28 February in leap year 2024.
        Date day = DateUtil.getDateByString("2024-02-28 23:00", "yyyy-MM-dd HH:mm");
        assertTrue(DateUtil.isNextDay(DateUtil.getDateByString("2024-02-29 01:00", "yyyy-MM-dd HH:mm"), day));
        assertFalse(DateUtil.isNextDay(DateUtil.getDateByString("2024-03-01", "yyyy-MM-dd"), day));
    }

    @Test
    void getDateReadsEpochMillisAndRefusesOtherTypes() {
        assertEquals(new Date(86_400_000L), DateUtil.getDate(86_400_000L));
        assertThrows(KDBizException.class, () -> DateUtil.getDate("2024-01-01"));
    }
}
