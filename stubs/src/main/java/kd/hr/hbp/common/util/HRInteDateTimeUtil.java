/*
 * Stand-in for the platform: formats a field's date value the way the field shows it.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.DateProp;

/**
 * Formats a field's date value the way the field shows it: a date field as "yyyy-MM-dd", a
 * date-time field as "yyyy-MM-dd HH:mm:ss".
 */
public class HRInteDateTimeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private HRInteDateTimeUtil() {
    }

    /**
     * The value as its field shows it. A date-time value is first moved by the offset, so that it
     * shows in another time zone than the default one; a date value is a calendar day and is never
     * moved.
     *
     * @param fieldProp the field, a DateProp or a DateTimeProp
     * @param date the value; null gives null
     * @param offsetMillis milliseconds to add to a date-time value before formatting; 0 shows it in
     *        the default time zone
     */
    public static String formatDateByFieldProp(Object fieldProp, Date date, long offsetMillis) {
        if (date == null) {
            return null;
        }
        if (fieldProp instanceof DateProp) {
            return new SimpleDateFormat(DATE_PATTERN).format(date);
        }
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date(date.getTime() + offsetMillis));
    }
}
