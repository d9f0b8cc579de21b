/*
 * Stand-in for the platform: the service-length calculations of the HR platform (years between
 * two dates, precision steps, social work age and company service count).
 */
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.PerserModel;

/**
 * Service lengths are counted in years on the calendar: whole months from the start day (a month
 * ends on the same day of the next month, or on its last day when that month is shorter), plus
 * the part of the month begun, over twelve. So one year after 2020-01-15 is 2021-01-15, where the
 * count is exactly 1, and half a year is reached on 2020-07-15. The step dates of
 * {@link #getAddMonthDate} fall on the same days, so a count rounded down to a precision changes
 * exactly on a step date. Counts keep two decimals and are never negative.
 * <p>
 * The company service count of a service record (hrpi_perserlen.comsercount) is the count at the
 * end of that employment: the years from the date of joining the company to the end date, plus
 * the record's adjustment, plus the stored count of the person's previous employment, i.e. of the
 * record of the same natural person (hrpi_person.personindexid) that joined the company last
 * before this one.
 */
public class HRPerserlenHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPerserlenHelper.class);

    private static final int SCALE = 2;

    private static final BigDecimal MONTHS_OF_YEAR = BigDecimal.valueOf(12);

    private static final String PERSON = "hrpi_person";

    private static final String PERSERLEN = "hrpi_perserlen";

    private HRPerserlenHelper() {
    }

    /**
     * The years from dateT to dateO, rounded half up to two decimals; zero when either date is
     * missing or dateO is before dateT.
     *
     * @param dateO the end (e.g. today or the leaving date)
     * @param dateT the start
     */
    public static BigDecimal calcYearsDiffNew(Date dateO, Date dateT) {
        return calcYearsDiffWithRoundingMode(dateO, dateT, RoundingMode.HALF_UP);
    }

    /**
     * The years from dateT to dateO, rounded to two decimals the given way; zero when either date
     * is missing or dateO is before dateT.
     *
     * @param dateO the end
     * @param dateT the start
     * @param roundingMode how the third decimal and beyond are dropped
     */
    public static BigDecimal calcYearsDiffWithRoundingMode(Date dateO, Date dateT, RoundingMode roundingMode) {
        if (dateO == null || dateT == null) {
            return BigDecimal.ZERO;
        }
        LocalDate end = toLocalDate(dateO);
        LocalDate start = toLocalDate(dateT);
        if (end.isBefore(start)) {
            return BigDecimal.ZERO;
        }
        long months = wholeMonths(start, end);
        LocalDate monthStart = start.plusMonths(months);
        LocalDate monthEnd = start.plusMonths(months + 1);
        long daysOfMonth = ChronoUnit.DAYS.between(monthStart, monthEnd);
        long daysBegun = ChronoUnit.DAYS.between(monthStart, end);
        BigDecimal numerator = BigDecimal.valueOf(months * daysOfMonth + daysBegun);
        BigDecimal denominator = MONTHS_OF_YEAR.multiply(BigDecimal.valueOf(daysOfMonth));
        return numerator.divide(denominator, SCALE, roundingMode == null ? RoundingMode.HALF_UP : roundingMode);
    }

    /**
     * The next step date after currentDate, counted from baseDate in steps of the precision (in
     * years: 0.5 steps six months, 1 steps a year). Steps keep baseDate's day of the month, so
     * stepping on from a shortened month-end date comes back to that day. The result is always
     * after currentDate.
     *
     * @param baseDate the date the steps are counted from (e.g. the date of joining)
     * @param currentDate the date to step on from
     * @param precision the step in years
     */
    public static Date getAddMonthDate(Date baseDate, Date currentDate, BigDecimal precision) {
        LocalDate base = toLocalDate(baseDate);
        LocalDate current = toLocalDate(currentDate);
        long step = precision == null ? 12L
                : precision.multiply(MONTHS_OF_YEAR).setScale(0, RoundingMode.HALF_UP).longValue();
        if (step < 1L) {
            step = 1L;
        }
        long months = wholeMonths(base, current);
        return toDate(base.plusMonths(months + step));
    }

    /**
     * The company service count at endDate of a service record that joined the company on
     * joinComDate, for the natural person pid: the years between, plus the adjustment, plus the
     * stored count of the person's service record that joined last before joinComDate.
     *
     * @param joinComDate the date of joining the company
     * @param adjustComTime the adjustment of the company service length (null for none)
     * @param pid the person index id (hrpi_person.personindexid) of the natural person
     * @param endDate the date the count runs to
     */
    public static BigDecimal calcComsercountByPid(Date joinComDate, BigDecimal adjustComTime, long pid, Date endDate) {
        Set<Long> personIds = new HashSet<>();
        if (pid != 0L) {
            for (DynamicObject person : new HRBaseServiceHelper(PERSON).queryOriginalArray("id",
                    new QFilter[]{new QFilter("personindexid", "=", pid), new QFilter("iscurrentversion", "=", "1")})) {
                personIds.add(person.getLong("id"));
            }
        }
        List<DynamicObject> records = loadServiceRecords(personIds);
        return comsercount(joinComDate, adjustComTime, endDate, previousCount(records, joinComDate, 0L));
    }

    /**
     * Computes the company service count of each model (see {@link #calcComsercountByPid}) and
     * writes it into the model. The natural person is the one of the model's person; the
     * employee's own records don't count as previous ones.
     *
     * @param perserModels the records to count, each with person, employee, date of joining,
     *                     adjustment and the date to count to
     */
    public static void getBatchCalcComsercount(List<PerserModel> perserModels) {
        if (perserModels == null || perserModels.isEmpty()) {
            return;
        }
        Set<Long> personIds = new HashSet<>();
        for (PerserModel model : perserModels) {
            personIds.add(model.getPersonId());
        }
        Map<Long, Long> pidByPerson = new HashMap<>();
        for (DynamicObject person : new HRBaseServiceHelper(PERSON).queryOriginalArray("id,personindexid",
                new QFilter[]{new QFilter("id", "in", personIds), new QFilter("iscurrentversion", "=", "1")})) {
            pidByPerson.put(person.getLong("id"), person.getLong("personindexid"));
        }
        Map<Long, Set<Long>> personsByPid = new HashMap<>();
        Set<Long> pids = new HashSet<>(pidByPerson.values());
        pids.remove(0L);
        if (!pids.isEmpty()) {
            for (DynamicObject person : new HRBaseServiceHelper(PERSON).queryOriginalArray("id,personindexid",
                    new QFilter[]{new QFilter("personindexid", "in", pids), new QFilter("iscurrentversion", "=", "1")})) {
                personsByPid.computeIfAbsent(person.getLong("personindexid"), k -> new HashSet<>()).add(person.getLong("id"));
            }
        }
        Set<Long> allPersons = new HashSet<>(personIds);
        personsByPid.values().forEach(allPersons::addAll);
        List<DynamicObject> records = loadServiceRecords(allPersons);
        for (PerserModel model : perserModels) {
            Long pid = pidByPerson.get(model.getPersonId());
            Set<Long> samePerson = new HashSet<>();
            samePerson.add(model.getPersonId());
            if (pid != null && personsByPid.containsKey(pid)) {
                samePerson.addAll(personsByPid.get(pid));
            }
            List<DynamicObject> own = new ArrayList<>();
            for (DynamicObject record : records) {
                if (samePerson.contains(record.getLong("person"))) {
                    own.add(record);
                }
            }
            BigDecimal previous = previousCount(own, model.getJoincomDate(), model.getEmployeeId());
            model.setComserCount(comsercount(model.getJoincomDate(), model.getAdjustTime(), model.getUseDate(), previous));
        }
        LOGGER.info("HRPerserlenHelper.getBatchCalcComsercount counted {} records", perserModels.size());
    }

    /**
     * The social work age of a service record: the years from its date of joining work
     * (joinworktime) to today, plus its adjustment of the work age (adjustworkage); zero without a
     * date of joining work.
     *
     * @param perserlen a hrpi_perserlen object
     * @return the age as a BigDecimal
     */
    public static Object getSocialWorkage(DynamicObject perserlen) {
        Date joinWorkTime = perserlen.getDate("joinworktime");
        if (joinWorkTime == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal adjustWorkAge = perserlen.getBigDecimal("adjustworkage");
        BigDecimal years = calcYearsDiffNew(new Date(), joinWorkTime);
        return adjustWorkAge == null ? years : years.add(adjustWorkAge);
    }

    private static BigDecimal comsercount(Date joinComDate, BigDecimal adjustComTime, Date endDate, BigDecimal previous) {
        BigDecimal count = calcYearsDiffNew(endDate, joinComDate);
        if (adjustComTime != null) {
            count = count.add(adjustComTime);
        }
        return count.add(previous);
    }

    /**
     * The current, valid service records of the persons (person, employee, joincomdate,
     * comsercount).
     */
    private static List<DynamicObject> loadServiceRecords(Collection<Long> personIds) {
        List<DynamicObject> records = new ArrayList<>();
        if (personIds.isEmpty()) {
            return records;
        }
        for (DynamicObject record : new HRBaseServiceHelper(PERSERLEN).queryOriginalArray(
                "person,employee,joincomdate,comsercount",
                new QFilter[]{new QFilter("person", "in", personIds), new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("datastatus", "=", "1")})) {
            records.add(record);
        }
        return records;
    }

    /**
     * The stored count of the record that joined last before joinComDate, leaving out the records
     * of the given employee; zero when there is none.
     */
    private static BigDecimal previousCount(List<DynamicObject> records, Date joinComDate, long employeeId) {
        if (joinComDate == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject previous = null;
        for (DynamicObject record : records) {
            Date joined = record.getDate("joincomdate");
            if (joined == null || !joined.before(joinComDate)
                    || (employeeId != 0L && record.getLong("employee") == employeeId)) {
                continue;
            }
            if (previous == null || joined.after(previous.getDate("joincomdate"))) {
                previous = record;
            }
        }
        BigDecimal count = previous == null ? null : previous.getBigDecimal("comsercount");
        return count == null ? BigDecimal.ZERO : count;
    }

    /**
     * The number of whole months from start to end (negative when end is before start).
     */
    private static long wholeMonths(LocalDate start, LocalDate end) {
        long months = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), end.withDayOfMonth(1));
        while (start.plusMonths(months).isAfter(end)) {
            months--;
        }
        while (!start.plusMonths(months + 1).isAfter(end)) {
            months++;
        }
        return months;
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
