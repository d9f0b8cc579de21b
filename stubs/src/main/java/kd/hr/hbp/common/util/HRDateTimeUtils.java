/*
 * Stand-in for the platform: date arithmetic, comparison by day, formatting and parsing.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic, comparison by day, formatting and parsing for {@link Date} values in the
 * default time zone. "Day" comparisons look at the calendar day only and ignore the time of day.
 * Methods that take a date give null (or false) for a null date unless they say otherwise.
 */
public class HRDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_MINUTE_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * The patterns {@link #parseDate(String)} tries, the longest first.
     */
    private static final String[] PARSE_PATTERNS = {DATE_TIME_PATTERN, DATE_MINUTE_PATTERN, DATE_PATTERN};

    private HRDateTimeUtils() {
    }

    /**
     * The date moved by a number of days (negative to go back), keeping the time of day.
     */
    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, Math.toIntExact(days));
    }

    /**
     * The date moved by a number of months (negative to go back), keeping the time of day. A day
     * that the target month lacks becomes its last day, e.g. 31 January plus one month gives
     * 28 or 29 February.
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * The number of whole units from the start date to the end date, negative when the end lies
     * before the start. Units: "yyyy" or "y" for years, "MM" or "M" for months (both counting only
     * completed years and months, as for an age), "dd" or "d" for calendar days.
     *
     * @throws IllegalArgumentException for another unit or a null date
     */
    public static long dateDiff(String unit, Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("dateDiff needs two dates");
        }
        LocalDate start = toLocalDate(startDate);
        LocalDate end = toLocalDate(endDate);
        if ("yyyy".equals(unit) || "y".equals(unit)) {
            return Period.between(start, end).getYears();
        }
        if ("MM".equals(unit) || "M".equals(unit)) {
            return Period.between(start, end).toTotalMonths();
        }
        if ("dd".equals(unit) || "d".equals(unit)) {
            return ChronoUnit.DAYS.between(start, end);
        }
        throw new IllegalArgumentException("Unknown date unit: " + unit);
    }

    /**
     * The date at the start of its day (00:00:00.000).
     */
    public static Date dateFormatDate(Date date) {
        return truncateDate(date);
    }

    /**
     * The date at the start of its day (00:00:00.000).
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        return Date.from(toLocalDate(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * True when the first date's day lies after the second's; false when either is null.
     */
    public static boolean dayAfter(Date date, Date other) {
        return date != null && other != null && toLocalDate(date).isAfter(toLocalDate(other));
    }

    /**
     * True when the first date's day lies before the second's; false when either is null.
     */
    public static boolean dayBefore(Date date, Date other) {
        return date != null && other != null && toLocalDate(date).isBefore(toLocalDate(other));
    }

    /**
     * True when both dates fall on the same day; false when either is null.
     */
    public static boolean dayEquals(Date date, Date other) {
        return date != null && other != null && toLocalDate(date).isEqual(toLocalDate(other));
    }

    /**
     * True when the date's day lies after today.
     */
    public static boolean isAfterNow(Date date) {
        return dayAfter(date, new Date());
    }

    /**
     * True when the date's day is today or earlier.
     */
    public static boolean isBeforeOrEqualNow(Date date) {
        return date != null && !dayAfter(date, new Date());
    }

    /**
     * The date as text in the pattern of {@link SimpleDateFormat}.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date as "yyyy-MM-dd".
     */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * Today at 00:00:00.
     */
    public static Date getNowDate() {
        return truncateDate(new Date());
    }

    /**
     * The current moment.
     */
    public static Date getNowDateTime() {
        return new Date();
    }

    /**
     * The latest date the system uses, the end date of anything that has not ended:
     * 2999-12-31 00:00:00 in the default time zone. A new object on each call.
     */
    public static Date getSysMaxDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The text as a date; it may be "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd".
     *
     * @throws ParseException when the whole text fits none of them
     */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text", 0);
        }
        String trimmed = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date date = parseWhole(trimmed, pattern);
            if (date != null) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /**
     * The text as a date in the pattern of {@link SimpleDateFormat}.
     *
     * @throws ParseException when the whole text does not fit the pattern
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text", 0);
        }
        Date date = parseWhole(text.trim(), pattern);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\" for pattern " + pattern, 0);
        }
        return date;
    }

    /**
     * The text parsed strictly in the pattern, or null unless the pattern takes all of it.
     */
    private static Date parseWhole(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    /**
     * The date's day; works through the milliseconds, so java.sql dates are fine too.
     */
    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
