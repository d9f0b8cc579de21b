/*
 * Splits a date range into consecutive sub-ranges and tags each with a service length that is
 * rounded down to a multiple of a given precision. It does this for three measures: social work
 * age from hrpi_perserlen join-work data, company work age from employment-relation records, and a
 * company service count from hrpi_perserlen join-company data. The two company measures load
 * records per person, regroup them per PID and then per employee. Each then finds the record
 * boundaries inside the range and, between boundaries, either keeps one flat value or steps the
 * value up each time it crosses a precision step. Results are ordered maps keyed
 * "yyyy-MM-dd~yyyy-MM-dd", and neighbouring ranges with equal values are merged last. Several
 * helpers sort the shared record lists in place, so list order changes between calls.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.repository.RepositoryUtil;
import kd.hrmp.hrpi.business.domian.service.IHRPISerLenCalService;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 年资计算实现类
 *
 */
@Deprecated
public class HRPISerLenCalServiceImpl implements IHRPISerLenCalService {

    private static final Log LOGGER = LogFactory.getLog(HRPISerLenCalServiceImpl.class);

    /**
     * Social work age per employee over startDate to endDate, built from joinworktime and
     * adjustworkage, in ranges whose values are rounded down to multiples of precision.
     */
    @Deprecated
    @Override
    public Map<Long, Map<String, Double>> empSocialWorkAgeCal(List<Long> employeeIds, Date startDate, Date endDate,
                                                              BigDecimal precision) {
        // Keyed by employee id. An employee whose record has no joinworktime gets no entry, and
        // when several records match one employee the last one read replaces the others.
        Map<Long, Map<String, Double>> empSocialWorkAgeMap = new HashMap<>(16);
        // Loads employee, joinworktime and adjustworkage of hrpi_perserlen records for the given
        // employees, narrowed by the data-status, current, status and finished-initialisation
        // filters.
        DynamicObject[] perSerLenDyns = RepositoryUtil.getDynamicObjectCollection(
                "employee,joinworktime,adjustworkage", null,
                "hrpi_perserlen", new QFilter[]{new QFilter("employee", "in", employeeIds),
                        QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf(), QFilterUtil.getStatusFilters(),
                        QFilterUtil.getInitStatusFinish()}, null);
        for (DynamicObject perSerLenDyn : perSerLenDyns) {
            long employeeId = perSerLenDyn.getDynamicObject("employee").getLong("id");
            Date joinWorkTime = perSerLenDyn.getDate("joinworktime");
            if (!HRObjectUtils.isEmpty(joinWorkTime)) {
                BigDecimal adjustWorkAge = perSerLenDyn.getBigDecimal("adjustworkage");
                // A missing adjustment counts as zero so the work-year calculation always gets a
                // number.
                if (adjustWorkAge == null) {
                    adjustWorkAge = BigDecimal.ZERO;
                }
                Map<String, Double> socialWorkAgeMap = new LinkedHashMap<>(16);
                // A range that starts before the person joined work has zero work age before
                // joining. If endDate is after joinWorkTime, startDate to the day before joining
                // gets 0 and joinWorkTime to endDate is stepped from joining. An endDate on or
                // before joinWorkTime leaves the whole range at 0.
                if (startDate.compareTo(joinWorkTime) < 0) {
                    if (endDate.compareTo(joinWorkTime) > 0) {
                        setDateRangeInMap(startDate, HRDateTimeUtils.addDay(joinWorkTime, -1), socialWorkAgeMap,
                                BigDecimal.ZERO);
                        socialWorkAgeMap.putAll(
                                getSplitDateMap(joinWorkTime, endDate, joinWorkTime, adjustWorkAge, precision));
                    } else {
                        setDateRangeInMap(startDate, endDate, socialWorkAgeMap, BigDecimal.ZERO);
                    }
                } else {
                    // The range starts on or after joining, so the whole range is stepped,
                    // beginning at startDate's work age.
                    socialWorkAgeMap = getSplitDateMap(startDate, endDate, joinWorkTime, adjustWorkAge, precision);
                }
                // The zero range and the first stepped range can carry equal values, and merging
                // joins them into one key.
                empSocialWorkAgeMap.put(employeeId, mergeSameSerLenHandle(socialWorkAgeMap));
            }
        }
        return empSocialWorkAgeMap;
    }

    /**
     * Joins runs of neighbouring entries with equal values into one key that runs from the first
     * entry's start date to the last entry's end date. It relies on the map's insertion order and
     * on keys of the form start~end. Example: 2020-01-01~2020-03-31=1.0,
     * 2020-04-01~2020-06-30=1.0, 2020-07-01~2020-12-31=1.5 becomes 2020-01-01~2020-06-30=1.0 and
     * 2020-07-01~2020-12-31=1.5.
     */
    private Map<String, Double> mergeSameSerLenHandle(Map<String, Double> serlenMap) {
        Map<String, Double> resultMap = new LinkedHashMap<>();
        Object[] serlenMapEntryArray = serlenMap.entrySet().toArray();
        for (int i = 0; i < serlenMapEntryArray.length; i++) {
            Map.Entry<String, Double> entry = (Map.Entry<String, Double>) serlenMapEntryArray[i];
            // Reached only when the last entry starts a run of its own, for example a single-entry
            // map, so it is copied unchanged.
            if (i == serlenMapEntryArray.length - 1) {
                resultMap.put(entry.getKey(), entry.getValue());
            }
            // Scans forward from entry i for the first entry whose value differs; the run then
            // ends at the entry just before it.
            int j = 1;
            while (i + j < serlenMapEntryArray.length) {
                Map.Entry<String, Double> notSameEntry = (Map.Entry<String, Double>) serlenMapEntryArray[i + j];
                if (entry.getValue() != null && !entry.getValue().equals(notSameEntry.getValue())) {
                    Map.Entry<String, Double> lastEntry =
                            (Map.Entry<String, Double>) serlenMapEntryArray[i + j - 1];
                    String newKey = entry.getKey().split("~")[0] + "~" + lastEntry.getKey().split("~")[1];
                    resultMap.put(newKey, entry.getValue());
                    // Sets i to the run's last entry, so the for loop's increment resumes at the
                    // differing entry.
                    i = i + j - 1;
                    break;
                }
                // The run reaches the final entry, so its key ends at the final date and i moves
                // to the end, which stops the outer loop.
                if (entry.getValue() != null && entry.getValue().equals(notSameEntry.getValue())
                        && i + j == serlenMapEntryArray.length - 1) {
                    Map.Entry<String, Double> lastEntry = (Map.Entry<String, Double>) serlenMapEntryArray[i + j];
                    String newKey = entry.getKey().split("~")[0] + "~" + lastEntry.getKey().split("~")[1];
                    resultMap.put(newKey, entry.getValue());
                    i = i + j;
                    break;
                }
                j++;
            }
        }
        return resultMap;
    }

    /**
     * Work years at both range ends, from joinWorkTime plus the adjustment, decide whether the
     * range stays within one precision step or crosses several.
     */
    private Map<String, Double> getSplitDateMap(Date startDate, Date endDate, Date joinWorkTime, BigDecimal adjustTime,
                                                BigDecimal precision) {
        BigDecimal minWorkYear = BusinessDataUtil.getWorkYear(startDate, joinWorkTime, adjustTime);
        BigDecimal maxWorkYear = BusinessDataUtil.getWorkYear(endDate, joinWorkTime, adjustTime);
        return continuousSocialWorkSerLenHandle(joinWorkTime, adjustTime, startDate, endDate, minWorkYear, maxWorkYear,
                precision);
    }

    /**
     * Company work age per employee, taken from the employment-relation records of every person
     * that shares the employee's PID. empIdPIDMap maps employee ids to PIDs and allPerIdPIDMap
     * maps person ids to PIDs. When no relation record is found for any person, the result is an
     * empty map.
     */
    @Override
    public Map<Long, Map<String, Double>> empCompanyWorkAgeCal(List<Long> employeeIds, Date startDate, Date endDate,
                                                               BigDecimal precision, Map<Long, Long> empIdPIDMap,
                                                               Map<Long, Long> allPerIdPIDMap) {
        Map<Long, List<DynamicObject>> pIDEmpEntRelsMap = getPIDEmpEntRelsMap(allPerIdPIDMap);
        Map<Long, Map<String, Double>> empCompanyWorkAgeMap = new LinkedHashMap<>(16);
        if (pIDEmpEntRelsMap.size() > 0) {
            // An employee whose PID has no records gets an empty list. Employees with the same PID
            // receive the same list object, which the helpers then sort in place.
            Map<Long, List<DynamicObject>> empEmpEntRelsMap = empIdPIDMap.entrySet().stream().collect(Collectors
                    .toMap(entry -> entry.getKey(),
                            entry -> pIDEmpEntRelsMap.get(entry.getValue()) != null ? pIDEmpEntRelsMap.get(entry
                                    .getValue()) : new ArrayList<>(10)));
            empCompanyWorkAgeMap = doEmpCompanyWorkAgeCal(empEmpEntRelsMap, startDate, endDate, precision);
        }
        return empCompanyWorkAgeMap;
    }

    /**
     * Queries current, finished relation records with person, adjustlength, startdate, enddate and
     * serviceagescheme for all given persons. It groups them by person id and then folds the
     * person groups into PID groups.
     */
    private Map<Long, List<DynamicObject>> getPIDEmpEntRelsMap(Map<Long, Long> allPerIdPIDMap) {
        Map<Long, List<DynamicObject>> perIdEmpEntRelMap = Arrays.stream(HRPIEmployeeRepository.empentrelServiceHelper
                .query("person,adjustlength,startdate,enddate,serviceagescheme",
                        new QFilter[]{new QFilter("person", "in", allPerIdPIDMap.keySet()),
                                QFilterUtil.getDataStatusFilter(), QFilterUtil.getStatusFilters(),
                                QFilterUtil.getCurrentQf(), QFilterUtil.getInitStatusFinish()}))
                .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("person").getLong("id")));
        return getPIDDynListMap(allPerIdPIDMap, perIdEmpEntRelMap);
    }

    /**
     * For each employee, splits the range at the start and end dates of relations that fall inside
     * it. A span between two boundaries of the same relation lies within employment, so its age
     * grows and is stepped. A gap span between relations keeps one value: the age at its first
     * day, rounded down to whole precision steps. Example: age 3.7 with precision 0.5 gives
     * 3.7/0.5=7.4, truncated to 7, times 0.5 = 3.5.
     */
    private Map<Long, Map<String, Double>> doEmpCompanyWorkAgeCal(Map<Long, List<DynamicObject>> empEmpEntRelsMap,
                                                                  Date startDate, Date endDate, BigDecimal precision) {
        Map<Long, Map<String, Double>> empCompanyWorkAgeMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : empEmpEntRelsMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<DynamicObject> empEntRels = entry.getValue();
            // Sorting by start date makes allDate list the boundaries of non-overlapping relations
            // in time order, so that neighbouring dates form the sub-ranges.
            empEntRels.sort(Comparator.comparing(o1 -> o1.getDate("startdate")));
            List<Date> allDate = new ArrayList<>();
            Map<Date, DynamicObject> dateDynMap = new LinkedHashMap<>();
            listAllDate(startDate, endDate, empEntRels, allDate, dateDynMap);
            // Relations as maps, the form that doCalcCompanyWorkAge reads and re-sorts newest
            // first.
            List<Map<String, Object>> empEntRelMapList = DynamicTransformUtil.dynamicListToMap(empEntRels);
            Map<String, Double> serlenMap = new LinkedHashMap<>();
            // The ages at the two range ends are reused below for the leading and trailing gap
            // spans.
            BigDecimal startDateCompanyWorkAge = doCalcCompanyWorkAge(startDate, empEntRelMapList);
            BigDecimal endDateCompanyWorkAge = doCalcCompanyWorkAge(endDate, empEntRelMapList);
            // Only startDate and endDate are present, so no relation starts or ends inside the
            // range and the whole range is one continuous span.
            if (allDate.size() == 2) {
                serlenMap.putAll(continuousCompanyWorkAge(startDate, endDate, precision, empEntRelMapList));
            } else if (allDate.size() == 3) {
                // One boundary lies inside the range. If startDate is after that relation's start
                // and not after its end, the boundary is the relation's end: the part before it is
                // continuous and the rest stays flat at the age on the boundary. Otherwise the
                // boundary is a relation's start: the part before it is a gap at startDate's age
                // and the rest is continuous.
                Date middleDate = allDate.get(1);
                DynamicObject empEntRelObj = dateDynMap.get(middleDate);
                Date empEntRelObjStartDate = empEntRelObj.getDate("startdate");
                Date empEntRelObjEndDate = empEntRelObj.getDate("enddate");
                if (startDate.compareTo(empEntRelObjStartDate) > 0 && startDate.compareTo(empEntRelObjEndDate) <= 0) {
                    serlenMap.putAll(continuousCompanyWorkAge(startDate, getEndDate(startDate, middleDate), precision,
                            empEntRelMapList));
                    BigDecimal len =
                            doCalcCompanyWorkAge(middleDate, empEntRelMapList).divide(precision, 0, RoundingMode.DOWN)
                                    .multiply(precision);
                    setDateRangeInMap(middleDate, endDate, serlenMap, len);
                } else {
                    BigDecimal len =
                            startDateCompanyWorkAge.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                    setDateRangeInMap(startDate, getEndDate(startDate, middleDate), serlenMap, len);
                    serlenMap.putAll(continuousCompanyWorkAge(middleDate, endDate, precision, empEntRelMapList));
                }
            } else {
                // Four or more dates: each neighbouring pair is one span, judged by which relation
                // owns each of its two boundaries.
                for (int i = 1; i < allDate.size(); i++) {
                    Date date = allDate.get(i);
                    Date preDate = allDate.get(i - 1);
                    // A preDate with no owning relation is the range start. If date and nextDate
                    // belong to one relation, date is that relation's start and the span before it
                    // is a gap. Otherwise date ends a relation that already covers startDate, so
                    // the span is continuous.
                    if (dateDynMap.get(preDate) == null) {
                        Date nextDate = allDate.get(i + 1);
                        if (dateDynMap.get(date).equals(dateDynMap.get(nextDate))) {
                            BigDecimal len =
                                    startDateCompanyWorkAge.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                            setDateRangeInMap(startDate, getEndDate(startDate, date), serlenMap, len);
                        } else {
                            serlenMap.putAll(
                                    continuousCompanyWorkAge(startDate, getEndDate(startDate, date),
                                            precision, empEntRelMapList));
                        }
                    } else if (dateDynMap.get(date) == null) {
                        // Here date has no owning relation, so it is endDate. If preDate and the
                        // date before it belong to one relation, preDate is that relation's end
                        // and the rest is a gap at endDate's age. Otherwise preDate starts a
                        // relation that runs past endDate.
                        Date prePreDate = allDate.get(i - 2);
                        if (dateDynMap.get(preDate).equals(dateDynMap.get(prePreDate))) {
                            BigDecimal len =
                                    endDateCompanyWorkAge.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                            setDateRangeInMap(preDate, endDate, serlenMap, len);
                        } else {
                            serlenMap.putAll(continuousCompanyWorkAge(preDate, endDate, precision, empEntRelMapList));
                        }
                    } else {
                        // Both ends owned by one relation means a span within employment, which is
                        // stepped. Different relations mean a gap from one relation's boundary to
                        // the next, kept flat at preDate's age.
                        if (dateDynMap.get(date).equals(dateDynMap.get(preDate))) {
                            serlenMap.putAll(continuousCompanyWorkAge(preDate, getEndDate(preDate, date), precision,
                                    empEntRelMapList));
                        } else {
                            BigDecimal len = doCalcCompanyWorkAge(preDate, empEntRelMapList)
                                    .divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                            setDateRangeInMap(preDate, getEndDate(preDate, date), serlenMap, len);
                        }
                    }
                }
            }
            empCompanyWorkAgeMap.put(employeeId, mergeSameSerLenHandle(serlenMap));
        }
        return empCompanyWorkAgeMap;
    }

    /**
     * Gives the last day of a span that ends where the next one begins: the day before endDate.
     * When the two dates are equal, it keeps endDate so that a one-day span does not end before it
     * starts.
     */
    private Date getEndDate(Date startDate, Date endDate) {
        if (startDate != null && startDate.equals(endDate)) {
            return endDate;
        }
        return HRDateTimeUtils.addDay(endDate, -1);
    }

    /**
     * Fills allDate with startDate, then every relation start or end that lies within startDate to
     * endDate inclusive, then endDate. It also maps each such boundary to its relation; when two
     * relations share a date, the later one in the list owns it. A boundary equal to startDate or
     * endDate appears twice in allDate.
     */
    private void listAllDate(Date startDate, Date endDate, List<DynamicObject> dyns, List<Date> allDate,
                             Map<Date, DynamicObject> dateDynMap) {
        allDate.add(startDate);
        for (int i = 0; i < dyns.size(); i++) {
            DynamicObject dyn = dyns.get(i);
            Date dynStartDate = dyn.getDate("startdate");
            Date dynEndDate = dyn.getDate("enddate");
            if (dynStartDate.compareTo(startDate) >= 0 && dynStartDate.compareTo(endDate) <= 0) {
                dateDynMap.put(dynStartDate, dyn);
                allDate.add(dynStartDate);
            }
            if (dynEndDate.compareTo(startDate) >= 0 && dynEndDate.compareTo(endDate) <= 0) {
                dateDynMap.put(dynEndDate, dyn);
                allDate.add(dynEndDate);
            }
        }
        allDate.add(endDate);
    }

    /**
     * Steps the company work age across a span in which it grows, from its value at startDate to
     * its value at endDate.
     */
    private Map<String, Double> continuousCompanyWorkAge(Date startDate, Date endDate, BigDecimal precision,
                                                         List<Map<String, Object>> empEntRelMapList) {
        BigDecimal minWorkYear = doCalcCompanyWorkAge(startDate, empEntRelMapList);
        BigDecimal maxWorkYear = doCalcCompanyWorkAge(endDate, empEntRelMapList);
        Map<String, Double> serlenMap = continuousSerLenHandle(startDate, endDate, minWorkYear, maxWorkYear, precision);
        return serlenMap;
    }

    /**
     * Sorts dataMaps in place, newest startdate first, and sums the company work age at date.
     * Relations starting after date are skipped. A relation containing date adds the years from
     * its start to date plus adjustlength. A relation that ended before date adds its whole span
     * plus adjustlength. Summing stops after the first relation whose serviceagescheme is "1" or
     * empty, while any other value carries on to older relations. If no relation matches, the
     * result is 0.
     */
    private BigDecimal doCalcCompanyWorkAge(Date date, List<Map<String, Object>> dataMaps) {
        dataMaps.sort(HRPISerLenCalServiceImpl::compare);
        BigDecimal age = new BigDecimal(0);
        boolean timeMatchData = false;
        boolean ageContinue = false;
        for (int i = 0; i < dataMaps.size(); i++) {
            if (date.before((Date) dataMaps.get(i).get("startdate"))) {
                continue;
            }
            if (!date.before((Date) dataMaps.get(i).get("startdate")) && date.compareTo(
                    (Date) dataMaps.get(i).get("enddate")) <= 0) {
                BigDecimal years = DateUtil.calcYearsDiff(date, (Date) dataMaps.get(i).get("startdate"));
                age = age.add(years).add((BigDecimal) dataMaps.get(i).get("adjustlength"));
                timeMatchData = true;
                if ("1".equals(dataMaps.get(i).get("serviceagescheme"))
                        || StringUtils.isEmpty(dataMaps.get(i).get("serviceagescheme"))) {
                    return age;
                }
                ageContinue = true;
            } else if (!timeMatchData || ageContinue) {
                if (((Date) dataMaps.get(i).get("enddate")).before(date)) {
                    BigDecimal years = DateUtil.calcYearsDiff((Date) dataMaps.get(i).get("enddate"), (Date) dataMaps.get(i)
                            .get("startdate"));
                    age = age.add(years).add((BigDecimal) dataMaps.get(i).get("adjustlength"));
                    timeMatchData = true;
                    if ("1".equals(dataMaps.get(i).get("serviceagescheme"))
                            || StringUtils.isEmpty(dataMaps.get(i).get("serviceagescheme"))) {
                        return age;
                    }
                    ageContinue = true;
                }
            }
        }
        return age;
    }

    /**
     * Orders maps newest startdate first: map0 sorts after map1 when it starts earlier.
     */
    private static int compare(Map<String, Object> map0, Map<String, Object> map1) {
        return ((Date) map0.get("startdate")).before((Date) map1.get("startdate")) ? 1 : -1;
    }

    /**
     * Company service count per employee, built like company work age but from hrpi_perserlen
     * records. Each record's span runs from joincomdate to the linked employee's enddate. The
     * result is an empty map when no record is found for any person.
     */
    @Override
    public Map<Long, Map<String, Double>> empComSerCountCal(List<Long> employeeIds, Date startDate, Date endDate,
                                                            BigDecimal precision, Map<Long, Long> empIdPIDMap,
                                                            Map<Long, Long> allPerIdPIDMap) {
        Map<Long, List<DynamicObject>> pidPerSerLensMap = getPIDPerSerLensMap(allPerIdPIDMap);
        Map<Long, Map<String, Double>> empComSerCountMap = new LinkedHashMap<>(16);
        if (pidPerSerLensMap.size() > 0) {
            // Same employee-to-PID mapping as for company work age, with an empty list for a PID
            // that has no records.
            Map<Long, List<DynamicObject>> empPerSerLensMap = empIdPIDMap.entrySet().stream().collect(Collectors
                    .toMap(entry -> entry.getKey(),
                            entry -> pidPerSerLensMap.get(entry.getValue()) != null ? pidPerSerLensMap.get(entry
                                    .getValue()) : new ArrayList<>(10)));
            empComSerCountMap = doEmpComSerCountCal(empPerSerLensMap, startDate, endDate, precision);
        }
        return empComSerCountMap;
    }

    /**
     * Only the data-status and current filters apply here, so these records are not narrowed by
     * status or initialisation the way the other two queries are.
     */
    private Map<Long, List<DynamicObject>> getPIDPerSerLensMap(Map<Long, Long> allPerIdPIDMap) {
        HRBaseServiceHelper perSerLenHelper = new HRBaseServiceHelper("hrpi_perserlen");
        Map<Long, List<DynamicObject>> perIdPerSerLenMap = Arrays.stream(perSerLenHelper.query(
                "person,employee.id,employee.startdate,employee.enddate,firstjoincomdate,joincomdate,"
                        + "adjustcomtime,comsercount",
                new QFilter[]{new QFilter("person", "in", allPerIdPIDMap.keySet()),
                        QFilterUtil.getDataStatusFilter(),
                        QFilterUtil.getCurrentQf()})).collect(Collectors.groupingBy(
                dy -> dy.getDynamicObject("person").getLong("id")));
        return getPIDDynListMap(allPerIdPIDMap, perIdPerSerLenMap);
    }

    /**
     * Regroups per-person lists into per-PID lists, concatenating the lists of persons that share
     * a PID.
     */
    private Map<Long, List<DynamicObject>> getPIDDynListMap(Map<Long, Long> allPerIdPIDMap,
                                                            Map<Long, List<DynamicObject>> perIdPerSerLenMap) {
        Map<Long, List<DynamicObject>> pIdPerSerLensMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : perIdPerSerLenMap.entrySet()) {
            Long personId = entry.getKey();
            Long pID = allPerIdPIDMap.get(personId);
            List<DynamicObject> empEntRelList = pIdPerSerLensMap.get(pID);
            if (empEntRelList == null) {
                empEntRelList = new ArrayList<>();
            }
            empEntRelList.addAll(entry.getValue());
            pIdPerSerLensMap.put(pID, empEntRelList);
        }
        return pIdPerSerLensMap;
    }

    /**
     * Same span splitting as company work age, with joincomdate as each record's start, the linked
     * employee's enddate as its end, and doCalComSerCount as the value at a date.
     */
    private Map<Long, Map<String, Double>> doEmpComSerCountCal(Map<Long, List<DynamicObject>> empPerSerLensMap,
                                                               Date startDate, Date endDate, BigDecimal precision) {
        Map<Long, Map<String, Double>> empComSerCountMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : empPerSerLensMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<DynamicObject> empPerSerLens = entry.getValue();
            // Sorted ascending here for boundary collection. doCalComSerCount re-sorts the same
            // list newest first, so the order differs once the first value has been computed.
            empPerSerLens.sort(Comparator.comparing(o1 -> o1.getDate("joincomdate")));
            List<Date> allDate = new ArrayList<>();
            Map<Date, DynamicObject> dateDynMap = new LinkedHashMap<>();
            listAllEmpComSerCountDate(startDate, endDate, empPerSerLens, allDate, dateDynMap);
            Map<String, Double> serlenMap = new LinkedHashMap<>();
            BigDecimal startDateCalComSerCount = doCalComSerCount(startDate, empPerSerLens);
            BigDecimal endDateCalComSerCount = doCalComSerCount(endDate, empPerSerLens);
            if (allDate.size() == 2) {
                serlenMap.putAll(continuousCalComSerCount(startDate, endDate, precision, empPerSerLens));
            } else if (allDate.size() == 3) {
                Date middleDate = allDate.get(1);
                DynamicObject perSerLen = dateDynMap.get(middleDate);
                Date perSerLenStartDate = perSerLen.getDate("joincomdate");
                Date perSerLenEndDate = perSerLen.getDynamicObject("employee").getDate("enddate");
                // With a single boundary, a startDate inside a record means the boundary is that
                // record's employee enddate; otherwise the boundary is a record's joincomdate.
                if (startDate.compareTo(perSerLenStartDate) > 0 && startDate.compareTo(perSerLenEndDate) <= 0) {
                    serlenMap.putAll(continuousCalComSerCount(startDate, getEndDate(startDate, middleDate), precision,
                            empPerSerLens));
                    BigDecimal len = doCalComSerCount(middleDate, empPerSerLens)
                            .divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                    setDateRangeInMap(middleDate, endDate, serlenMap, len);
                } else {
                    BigDecimal len =
                            startDateCalComSerCount.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                    setDateRangeInMap(startDate, getEndDate(startDate, middleDate), serlenMap, len);
                    serlenMap.putAll(continuousCalComSerCount(middleDate, endDate, precision, empPerSerLens));
                }
            } else {
                for (int i = 1; i < allDate.size(); i++) {
                    Date date = allDate.get(i);
                    Date preDate = allDate.get(i - 1);
                    if (dateDynMap.get(preDate) == null) {
                        Date nextDate = allDate.get(i + 1);
                        if (dateDynMap.get(date).equals(dateDynMap.get(nextDate))) {
                            BigDecimal len =
                                    startDateCalComSerCount.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                            setDateRangeInMap(startDate, getEndDate(startDate, date), serlenMap, len);
                        } else {
                            serlenMap.putAll(
                                    continuousCalComSerCount(startDate, getEndDate(startDate, date), precision,
                                            empPerSerLens));
                        }
                    } else if (dateDynMap.get(date) == null) {
                        Date prePreDate = allDate.get(i - 2);
                        if (dateDynMap.get(preDate).equals(dateDynMap.get(prePreDate))) {
                            BigDecimal len =
                                    endDateCalComSerCount.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                            setDateRangeInMap(preDate, endDate, serlenMap, len);
                        } else {
                            serlenMap.putAll(continuousCalComSerCount(preDate, endDate, precision, empPerSerLens));
                        }
                    } else {
                        if (dateDynMap.get(date).equals(dateDynMap.get(preDate))) {
                            serlenMap.putAll(continuousCalComSerCount(preDate, getEndDate(preDate, date), precision,
                                    empPerSerLens));
                        } else {
                            BigDecimal len = doCalComSerCount(preDate, empPerSerLens)
                                    .divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                            setDateRangeInMap(preDate, getEndDate(preDate, date), serlenMap, len);
                        }
                    }
                }
            }
            empComSerCountMap.put(employeeId, mergeSameSerLenHandle(serlenMap));
        }
        return empComSerCountMap;
    }

    /**
     * Works like listAllDate, but a record's span runs from joincomdate to the linked employee's
     * enddate.
     */
    private void listAllEmpComSerCountDate(Date startDate, Date endDate, List<DynamicObject> dyns, List<Date> allDate,
                                           Map<Date, DynamicObject> dateDynMap) {
        allDate.add(startDate);
        for (DynamicObject dyn : dyns) {
            Date dynStartDate = dyn.getDate("joincomdate");
            Date dynEndDate = dyn.getDynamicObject("employee").getDate("enddate");
            if (dynStartDate.compareTo(startDate) >= 0 && dynStartDate.compareTo(endDate) <= 0) {
                dateDynMap.put(dynStartDate, dyn);
                allDate.add(dynStartDate);
            }
            if (dynEndDate.compareTo(startDate) >= 0 && dynEndDate.compareTo(endDate) <= 0) {
                dateDynMap.put(dynEndDate, dyn);
                allDate.add(dynEndDate);
            }
        }
        allDate.add(endDate);
    }

    /**
     * Steps the service count across a span in which it grows, from its value at startDate to its
     * value at endDate.
     */
    private Map<String, Double> continuousCalComSerCount(Date startDate, Date endDate, BigDecimal precision,
                                                         List<DynamicObject> empComSerCountList) {
        BigDecimal minWorkYear = doCalComSerCount(startDate, empComSerCountList);
        BigDecimal maxWorkYear = doCalComSerCount(endDate, empComSerCountList);
        return continuousSerLenHandle(startDate, endDate, minWorkYear, maxWorkYear, precision);
    }

    /**
     * Sorts the list in place, newest joincomdate first. A date inside a record's span gives that
     * record's service length from joincomdate with adjustcomtime, plus the comsercount of the
     * entry just after it in this order.
     */
    private BigDecimal doCalComSerCount(Date date, List<DynamicObject> empPerSerLens) {
        empPerSerLens.sort(Comparator.comparing((DynamicObject dy1) -> dy1.getDate("joincomdate")).reversed());
        BigDecimal comSerCount = new BigDecimal(0);
        int i = 0;
        while (i < empPerSerLens.size()) {
            DynamicObject currentEmpPerSerLen = empPerSerLens.get(i);
            Date joinComDate = currentEmpPerSerLen.getDate("joincomdate");
            BigDecimal adjustComTime = currentEmpPerSerLen.getBigDecimal("adjustcomtime");
            Date endDate = currentEmpPerSerLen.getDynamicObject("employee").getDate("enddate");
            // 在用工事件的时间范围内
            if (date.compareTo(joinComDate) >= 0 && date.compareTo(endDate) <= 0) {
                // The comsercount of the next older record is added, and the oldest record adds
                // nothing.
                DynamicObject preEmpPerSerLen = i != empPerSerLens.size() - 1 ? empPerSerLens.get(i + 1) : null;
                BigDecimal currentComSerCount = BusinessDataUtil.getServiceLength(date, joinComDate, adjustComTime);
                BigDecimal preComSerCount =
                        preEmpPerSerLen != null ? preEmpPerSerLen.getBigDecimal("comsercount") : BigDecimal.ZERO;
                comSerCount = comSerCount.add(currentComSerCount).add(preComSerCount);
                break;
                // 在用工事件时间范围之前
            } else if (date.compareTo(joinComDate) < 0 || date.compareTo(endDate) < 0) {
                i++;
                // 在用工事件的时间范围之后
            } else {
                // date is after this record's end. Its stored comsercount becomes the value when
                // it is the newest record or when date is not after the newer record's
                // joincomdate; otherwise the result stays 0.
                DynamicObject nextEmpPerSerLen = i > 0 ? empPerSerLens.get(i - 1) : null;
                if (nextEmpPerSerLen == null || date.compareTo(nextEmpPerSerLen.getDate("joincomdate")) <= 0) {
                    comSerCount = currentEmpPerSerLen.getBigDecimal("comsercount");
                }
                break;
            }
        }
        return comSerCount;
    }

    /**
     * Rounds both ends down to whole precision steps, and equal steps give one flat range.
     * Otherwise the first step date is found in days: the missing fraction of a step, times
     * precision*365 days, truncated. Example: minSerLen 2.3 and precision 0.5 give 2.3/0.5=4.6,
     * rounded up to 5, so 0.4 of a step; 0.4*182.5=73, so the first step date is 73 days after
     * startDate.
     */
    private Map<String, Double> continuousSerLenHandle(Date startDate, Date endDate, BigDecimal minSerLen,
                                                       BigDecimal maxSerLen, BigDecimal precision) {
        Map<String, Double> serlenMap = new LinkedHashMap<>();
        BigDecimal start = minSerLen.divide(precision, 0, RoundingMode.DOWN);
        BigDecimal end = maxSerLen.divide(precision, 0, RoundingMode.DOWN);
        if (start.compareTo(end) == 0) {
            BigDecimal len = start.multiply(precision);
            setDateRangeInMap(startDate, endDate, serlenMap, len);
        } else {
            BigDecimal precisionDay = precision.multiply(new BigDecimal(365));
            BigDecimal firstAddDay = minSerLen.divide(precision, 0, RoundingMode.UP).subtract(
                    minSerLen.divide(precision)).multiply(precisionDay).setScale(0, RoundingMode.DOWN);
            Date firstDate = HRDateTimeUtils.addDay(startDate, firstAddDay.longValue());
            // Moves firstDate forward by whole steps until it is no longer before startDate.
            while (firstDate.getTime() < startDate.getTime()) {
                firstDate = HRPerserlenHelper.getAddMonthDate(firstDate, firstDate, precision);
            }
            // firstDate serves both as the anchor for later steps and as the first step date.
            diffPrecision(firstDate, startDate, endDate, precision, serlenMap, start, firstDate);
        }
        return serlenMap;
    }

    /**
     * Works like continuousSerLenHandle, but later step dates come from
     * HRPerserlenHelper.getAddMonthDate counted from joinWorkTime, not from the range start.
     */
    private Map<String, Double> continuousSocialWorkSerLenHandle(Date joinWorkTime, BigDecimal adjustTime,
                                                                 Date startDate, Date endDate, BigDecimal minSerLen,
                                                                 BigDecimal maxSerLen, BigDecimal precision) {
        Map<String, Double> serlenMap = new LinkedHashMap<>();
        BigDecimal start = minSerLen.divide(precision, 0, RoundingMode.DOWN);
        BigDecimal end = maxSerLen.divide(precision, 0, RoundingMode.DOWN);
        if (start.compareTo(end) == 0) {
            BigDecimal len = start.multiply(precision);
            setDateRangeInMap(startDate, endDate, serlenMap, len);
        } else {
            diffPrecision(joinWorkTime, startDate, endDate, precision, serlenMap, start);
        }
        return serlenMap;
    }

    /**
     * Steps forward from joinWorkTime until it reaches the first step date on or after startDate.
     */
    private void diffPrecision(Date joinWorkTime, Date startDate, Date endDate, BigDecimal precision,
                               Map<String, Double> serlenMap, BigDecimal start) {
        Date firstDate = HRPerserlenHelper.getAddMonthDate(joinWorkTime, joinWorkTime, precision);
        while (firstDate.getTime() < startDate.getTime()) {
            firstDate = HRPerserlenHelper.getAddMonthDate(joinWorkTime, firstDate, precision);
        }
        diffPrecision(joinWorkTime, startDate, endDate, precision, serlenMap, start, firstDate);
    }

    /**
     * Writes the ranges for a span whose value crosses step boundaries. If firstDate is after
     * startDate, startDate to the day before firstDate keeps start*precision and each later step
     * is one step higher. If firstDate equals startDate, the first step itself carries
     * start*precision. Example: start 4 and precision 0.5 with a later firstDate give a leading
     * 2.0, then 2.5, 3.0 and so on.
     */
    private void diffPrecision(Date joinWorkTime, Date startDate, Date endDate, BigDecimal precision,
                               Map<String, Double> serlenMap, BigDecimal start, Date firstDate) {
        if (!firstDate.equals(startDate)) {
            setDateRangeInMap(startDate, HRDateTimeUtils.addDay(firstDate, -1), serlenMap,
                    start.multiply(precision));
        }
        Date eDate = firstDate;
        int i = 0;
        while (true) {
            Date sDate = eDate;
            eDate = HRPerserlenHelper.getAddMonthDate(joinWorkTime, eDate, precision);
            BigDecimal len;
            if (!firstDate.equals(startDate)) {
                len = start.add(new BigDecimal(i + 1)).multiply(precision);
            } else {
                len = start.add(new BigDecimal(i)).multiply(precision);
            }
            // Stops at the first step date on or after endDate; this last range ends at endDate
            // itself rather than the day before that step date.
            if (eDate.compareTo(endDate) >= 0) {
                setDateRangeInMap(sDate, endDate, serlenMap, len);
                break;
            }
            setDateRangeInMap(sDate, HRDateTimeUtils.addDay(eDate, -1), serlenMap, len);
            i++;
        }
    }

    /**
     * Keys are yyyy-MM-dd dates joined by "~", the form that mergeSameSerLenHandle splits. Writing
     * the same range twice keeps the later value.
     */
    private void setDateRangeInMap(Date startDate, Date endDate, Map<String, Double> serlenMap, BigDecimal len) {
        String startDateStr = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
        String endDateStr = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
        serlenMap.put(startDateStr + "~" + endDateStr, len.doubleValue());
    }
}
