package kd.hrmp.hrpi.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

/**
 * Date arithmetic of the generic person service. Dates are compared as calendar days in the
 * system time zone; the time of day is ignored.
 */
public final class PersonGenericUtil {

    private PersonGenericUtil() {
    }

    /**
     * The number of days from the second date to the first: positive when the first date is the
     * later day, 0 on the same day, negative when it is the earlier day. For example 2024-03-10
     * and 2024-03-01 give 9.
     *
     * @throws NullPointerException when either date is null
     */
    public static int dateDiff(Date date, Date otherDate) {
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(otherDate, "otherDate");
        return (int) ChronoUnit.DAYS.between(toLocalDate(otherDate), toLocalDate(date));
    }

    /**
     * The start (00:00:00.000) of the date's day, or null for null.
     */
    public static Date getMidnight(Date date) {
        if (date == null) {
            return null;
        }
        return Date.from(toLocalDate(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
