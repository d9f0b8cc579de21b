package kd.hrmp.hrpi.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * A range of calendar days (in the system time zone), from a first day up to an end day that is
 * not part of the range. A missing start or end leaves the range open on that side. A range
 * whose end is not after its start holds no day.
 */
public final class LocalDateRange {

    /**
     * The first day, or null when the range has no lower bound.
     */
    private final LocalDate start;

    /**
     * The first day after the range, or null when the range has no upper bound.
     */
    private final LocalDate endExclusive;

    private LocalDateRange(LocalDate start, LocalDate endExclusive) {
        this.start = start;
        this.endExclusive = endExclusive;
    }

    /**
     * The days from the start day up to, but not including, the end day.
     */
    public static LocalDateRange of(Date start, Date endExclusive) {
        return new LocalDateRange(toLocalDate(start), toLocalDate(endExclusive));
    }

    /**
     * The days from the start day up to and including the end day.
     */
    public static LocalDateRange ofClosed(Date start, Date endInclusive) {
        LocalDate end = toLocalDate(endInclusive);
        return new LocalDateRange(toLocalDate(start),
                end == null || LocalDate.MAX.equals(end) ? null : end.plusDays(1L));
    }

    /**
     * Whether the two ranges share at least one day. An empty range overlaps nothing.
     */
    public boolean overlaps(LocalDateRange other) {
        if (isEmpty() || other.isEmpty()) {
            return false;
        }
        return before(start, other.endExclusive) && before(other.start, endExclusive);
    }

    private boolean isEmpty() {
        return start != null && endExclusive != null && !endExclusive.isAfter(start);
    }

    /**
     * Whether a start day lies before an exclusive end day; an open side never limits.
     */
    private static boolean before(LocalDate startDay, LocalDate endDay) {
        return startDay == null || endDay == null || startDay.isBefore(endDay);
    }

    private static LocalDate toLocalDate(Date date) {
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public String toString() {
        return "[" + (start == null ? "-inf" : start) + ", " + (endExclusive == null ? "+inf" : endExclusive) + ")";
    }
}
