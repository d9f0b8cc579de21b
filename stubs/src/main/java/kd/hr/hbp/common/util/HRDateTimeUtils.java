/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.util;

import java.math.*;
import java.text.ParseException;
import java.util.*;

public class HRDateTimeUtils {

    public static Date addDay(Date arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date addMonth(Date arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static long dateDiff(String arg0, Date arg1, Date arg2) {
        throw new UnsupportedOperationException();
    }

    public static Date dateFormatDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean dayAfter(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean dayBefore(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean dayEquals(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static String format(Date arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static String formatDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date getNowDate() {
        throw new UnsupportedOperationException();
    }

    public static Date getNowDateTime() {
        throw new UnsupportedOperationException();
    }

    public static Date getSysMaxDate() {
        throw new UnsupportedOperationException();
    }

    public static boolean isAfterNow(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBeforeOrEqualNow(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date parseDate(String arg0) throws ParseException {
        throw new UnsupportedOperationException();
    }

    public static Date parseDate(String arg0, String arg1) throws ParseException {
        throw new UnsupportedOperationException();
    }

    public static Date truncateDate(Date arg0) {
        throw new UnsupportedOperationException();
    }
}
