/*
 * Provides static date helpers that compare, parse, truncate and convert dates at day level.
 * Day-level checks convert each Date to a calendar day in the JVM's default time zone, so two
 * instants can fall on the same day in one zone and on different days in another. Loose inputs of
 * type Date, Timestamp or Long are accepted, and Long values are read as epoch milliseconds. Day
 * and year differences are returned as BigDecimal values.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;

public class DateUtil {
	
	private static final Log LOGGER = LogFactory.getLog(DateUtil.class);
	
	/**
	 * 判断两个Date对象表示的日期是不是同一天
	 */
	public static boolean dayEquals(Date dateOne, Date dateTwo ){
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe, so
		// sharing one would need locking.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(dateOne).equals(fmt.format(dateTwo));
	}
	
	/**
	 * 比较Date对象与按指定格式解析的日期字符串的日期大小
	 */
	public static int dateCompareString(Date date , String dStr, String format)
	{
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		// LocalDate.parse throws DateTimeParseException when dStr does not fit the pattern or the
		// pattern lacks a full date.
		LocalDate strDate = LocalDate.parse(dStr,formatter);
		LocalDate localDate = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate(); 
		// compareTo returns the year, month or day difference rather than just -1, 0 or 1; for
		// example, day 1 against day 5 of the same month gives -4.
		return localDate.compareTo(strDate);
	}
	
	public static Date getDateByString(String dateStr , String format){
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		ParsePosition pos = new ParsePosition(0);
		// The ParsePosition overload returns null on failure instead of throwing, and ignores any
		// text after the parsed part.
		return fmt.parse(dateStr, pos);
	}
	
	/**
	 * 比较两个Date对象表示的日期大小
	 */
	public static int compareDate(Date d1, Date d2){
		LocalDate localDate1 = ZonedDateTime.ofInstant(d1.toInstant(), ZoneId.systemDefault()).toLocalDate(); 
		LocalDate localDate2 = ZonedDateTime.ofInstant(d2.toInstant(), ZoneId.systemDefault()).toLocalDate(); 
		return localDate1.compareTo(localDate2);
		}
	
	/**
	 * 判断bDate是否是sDate的下一天
	 */
	public static boolean isNextDay(Date bDate, Date sDate){
		LocalDate localDate1 = ZonedDateTime.ofInstant(bDate.toInstant(), ZoneId.systemDefault()).toLocalDate(); 
		LocalDate localDate2 = ZonedDateTime.ofInstant(sDate.toInstant(), ZoneId.systemDefault()).toLocalDate(); 
		// plusDays handles month and year rollover, so the last day of a month followed by the
		// first day of the next counts as the next day.
		return (localDate2.plusDays(1).compareTo(localDate1) == 0);
	}
	
	public static Date dateWithoutTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The format-then-parse round trip drops the time, leaving midnight in the default
			// zone; it parses text it has just produced, so a ParseException here is unexpected.
			return sdf.parse(sdf.format(date));
		} catch (ParseException ex) {
			LOGGER.error("parse date error", ex);
			throw new KDBizException(ex.getMessage());
		}
	}
	
	/**
	 * 返回当前日期，时分秒毫秒置0
	 * @return current Date
	 */
	public static Date getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Accepts a raw value that holds a date: null passes through, a Long is read as epoch
	 * milliseconds, and any other type throws.
	 */
	public static Date getDate(Object o) {
		if (null == o) {
			return null;
		}
		else if (o instanceof Long) {
			return new Date((Long) o);
		}
		else if (o instanceof Date) {
			return (Date) o;
		}
		else {
			throw new KDBizException("date format error");
		}
	}
	
	/**
	 * dateO 和 dateT 相差的天数，保留一位小数；任一为空或dateO早于dateT时返回0
	 */
	public static BigDecimal calcDaysDiff(Date dateO, Date dateT){
		// Equal dates are not before each other, so they pass this check and yield 0.0.
		if (null == dateO || null == dateT || dateO.before(dateT)) {
			LOGGER.error("date calculate failed , we will return zero");
			return BigDecimal.ZERO;
		}
		// The constant 1000*60*60*24 is 86,400,000 ms and fits in an int. For example, 36 hours
		// gives 1.5, and 47 hours gives 1.958…, which RoundingMode.DOWN cuts to 1.9.
		BigDecimal res = BigDecimal.valueOf(dateO.getTime() - dateT.getTime());
		return res.divide(BigDecimal.valueOf(1000 * 60 * 60 * 24), 1, RoundingMode.DOWN);
	}

	
	public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
		// This is the same helper BusinessDataUtil uses for service length, so both give matching
		// year figures.
		return HRPerserlenHelper.calcYearsDiffNew(dateO, dateT);
	}

	
	public static boolean isSameDay(Object dateOne, Object dateTwo){
		 Calendar cOne = transCalender(dateOne);
		 Calendar cTwo = transCalender(dateTwo);
		 // Both calendars use the default zone, so this is a day match in local time; a type
		 // transCalender rejects makes this throw.
		 return  cOne.get(Calendar.YEAR) == cTwo.get(Calendar.YEAR) && cOne.get(Calendar.MONTH) == cTwo.get(Calendar.MONTH) &&
				 	cOne.get(Calendar.DAY_OF_MONTH) == cTwo.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * A Long input is read as epoch milliseconds, as in getDate.
	 */
	public static Calendar transCalender(Object date) {
		Calendar cal =  Calendar.getInstance();
		if (date instanceof Date) {
			cal.setTime((Date)date);
		}else if (date instanceof Timestamp) {
			cal.setTimeInMillis(((Timestamp)date).getTime());
		} else if (date instanceof Long) {
			cal.setTimeInMillis((long)date);
		} else {
			// Other types, and null, are logged and rejected.
			LOGGER.error("transCalender error : input type error :" + (date == null ? "null" : date.getClass().getName()));
			throw new KDBizException("date format error");
		}
		return cal;
	}
}
