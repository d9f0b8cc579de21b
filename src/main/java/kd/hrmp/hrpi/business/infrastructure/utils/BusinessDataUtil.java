/*
 * Computes service-length figures and age from dates. Each years figure is the year difference
 * from HRPerserlenHelper between a start date and an end date, plus an optional adjustment, with
 * the current time as the end date when none is given. Age is a whole number of years from the
 * birthday to now.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class BusinessDataUtil {

    private static final Log LOGGER = LogFactory.getLog(BusinessDataUtil.class);

    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 计算工作年限
     */
    public static BigDecimal getWorkYear(Date joinWorkTime,BigDecimal adjustLength){
        // The overloads for work years, company service length and social service length all run
        // the same calculation and differ only in which start date the caller passes. The
        // two-argument forms measure up to now, and the three-argument forms measure up to
        // endDate.
        return getDateDiff(joinWorkTime,adjustLength);
    }

    /**
     * 计算截止日期的工作年限
     */
    public static BigDecimal getWorkYear(Date endDate, Date joinWorkTime,BigDecimal adjustLength){
        return getDateDiff(endDate, joinWorkTime, adjustLength);
    }

    /**
     * 计算在职工龄
     */
    public static BigDecimal getComServiceLength(Date firstJoinComDate,BigDecimal adjustLength){
        return getDateDiff(firstJoinComDate,adjustLength);
    }

    /**
     * 计算截止日期的在职工龄
     */
    public static BigDecimal getComServiceLength(Date endDate, Date firstJoinComDate,BigDecimal adjustLength){
        return getDateDiff(endDate,firstJoinComDate,adjustLength);
    }

    /**
     * 计算社会工龄
     */
    public static BigDecimal getServiceLength(Date stateDate,BigDecimal adjustLength){
        return getDateDiff(stateDate,adjustLength);
    }

    /**
     * 计算截止日期的社会工龄
     */
    public static BigDecimal getServiceLength(Date endDate, Date stateDate,BigDecimal adjustLength){
        return getDateDiff(endDate, stateDate, adjustLength);
    }

    /**
     * 计算年龄
     */
    public static int getAge(Date birthday){
        return calculateAgeData(birthday);
    }

    /**
     * calculate years diff from now, plus the adjust length
     */
    private static BigDecimal getDateDiff(Date startDate,BigDecimal adjustLength){
        // new Date() is the current instant, including the time of day.
        return getDateDiff(new Date(), startDate, adjustLength);
    }

    private static BigDecimal getDateDiff(Date nowDate,Date startDate,BigDecimal adjustLength){
        // A null adjustment counts as zero, so the result is just the helper's year difference.
        if(adjustLength == null){
            adjustLength = BigDecimal.ZERO;
        }
        // For example, if the helper returns 3.2 years and adjustLength is 1.5, the result is 4.7.
        return adjustLength.add(HRPerserlenHelper.calcYearsDiffNew(nowDate, startDate));
    }

    /**
     * 根据出生日期计算年龄
     * @param birthday 出生日期
     * @return 年龄，出生日期为空时返回0
     */
    private static int calculateAgeData(Date birthday){
        if(birthday == null){
            return 0;
        }
        // dateDiff is asked for the "yyyy" unit; toIntExact throws ArithmeticException if the long
        // result falls outside int range.
        return Math.toIntExact(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
    }

}
