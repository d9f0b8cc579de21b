/*
 * Builds, for each employee and a query date range, a timeline of service-length values: social
 * work age from the join-work date, company tenure from employment relation records, and company
 * service count from service-length records. Each timeline is a LinkedHashMap whose keys are
 * "yyyy-MM-dd~yyyy-MM-dd" ranges and whose values are Doubles. The company paths sort each
 * employee's records and list the boundary dates inside the range, each tagged with its record.
 * They walk adjacent boundaries and fill each sub-range with zero, a fixed value or a series that
 * rises by one precision step at each step date. Equal neighbouring ranges are then merged. The
 * lazily created singleton keeps no per-call state.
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
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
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
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 服务年限计算工具类新版实现
 */
public class HRPISerLenCalServiceNewImpl implements IHRPISerLenCalService {

    /**
     * Property names of hrpi_perserlen records used by the service count path; records are sorted
     * and bounded by JOINCOMDATE, and ADJUSTCOMTIME and COMSERCOUNT are added on top of the
     * counted years.
     */
    public static final String JOINCOMDATE = "joincomdate";
    public static final String ADJUSTCOMTIME = "adjustcomtime";
    public static final String COMSERCOUNT = "comsercount";

    private static final Log LOGGER = LogFactory.getLog(HRPISerLenCalServiceNewImpl.class);
    /**
     * Keys read both from employment relation objects and from the maps built from them; the
     * service count path takes its end date from the nested employee object instead.
     */
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    /**
     * Declared volatile so that a thread which sees a non-null INSTANCE in the unlocked check also
     * sees a fully constructed object.
     */
    private static volatile HRPISerLenCalServiceNewImpl INSTANCE;

    private HRPISerLenCalServiceNewImpl() {
    }

    /**
     * 获取服务年限计算单例实例
     *
     * @return 单例实例
     */
    public static HRPISerLenCalServiceNewImpl getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test under the class lock stops two threads that both passed the outer test from
        // each building one.
        if (null == INSTANCE) {
            synchronized (HRPISerLenCalServiceNewImpl.class) {
                if (null == INSTANCE) {
                    INSTANCE = new HRPISerLenCalServiceNewImpl();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 计算社会工龄
     * 算法：
     * 1.按项目拆分出起始和截至时间之间所有日期（包含起始和截至日）
     * 2.按自然日计算工作时间：当前记录起始时间至下条记录起始时间的前一天
     * 3.按精度计算连续工龄：当前记录起始时间+1个精度至下条记录起始时间+1个精度
     *
     * @param employeeIds 员工id集合
     * @param startDate   起始日期
     * @param endDate     截至日期
     * @param precision   精度
     * @return empSocialWorkAgeMap 员工区间对应社会工龄
     */
    @Override
    public Map<Long, Map<String, Double>> empSocialWorkAgeCal(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision) {

        // One entry per employee; an employee with no qualifying hrpi_perserlen record, or with an
        // empty join work time, gets no entry at all.
        Map<Long, Map<String, Double>> empSocialWorkAgeMap = new HashMap<>(employeeIds.size() * 2);
        //从基表查询每个员工的参加工作时间和调整工龄
        DynamicObject[] perSerLenDyns = RepositoryUtil.getDynamicObjectCollection("employee,joinworktime,adjustworkage", null, "hrpi_perserlen", new QFilter[]{
                new QFilter("employee", "in", employeeIds), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getCurrentQf(),
                QFilterUtil.getStatusFilters(),
                QFilterUtil.getInitStatusFinish()
        }, null);

        // If more than one record comes back for the same employee, the put at the end of the loop
        // lets the later record's map replace the earlier one.
        for (DynamicObject perSerLenDyn : perSerLenDyns) {
            long employeeId = perSerLenDyn.getDynamicObject("employee").getLong("id");
            Date joinWorkTime = perSerLenDyn.getDate("joinworktime");
            if (HRObjectUtils.isEmpty(joinWorkTime)) {
                continue;
            }
            // A missing adjustment is treated as zero so it can be added to the stepped values
            // downstream.
            BigDecimal adjustWorkAge = perSerLenDyn.getBigDecimal("adjustworkage");
            if (adjustWorkAge == null) {
                adjustWorkAge = BigDecimal.ZERO;
            }
            Map<String, Double> socialWorkAgeMap = new LinkedHashMap<>(16);
            // Three cases. A range ending before the join date is all zero. A range that straddles
            // it is zero up to the day before joining and stepped from the join date on. A range
            // starting on or after it is stepped from startDate. Example: join 2020-06-01 and
            // range 2020-01-01..2020-12-31 give "2020-01-01~2020-05-31" = 0.0, followed by ranges
            // from 2020-06-01.
            if (startDate.compareTo(joinWorkTime) < 0) {
                //如果起始时间小于参加工作时间
                if (endDate.compareTo(joinWorkTime) >= 0) {
                    //截至时间大于等于参加工作时间，走拆分日期区间取社工龄
                    setDateRangeInMap(startDate, HRDateTimeUtils.addDay(joinWorkTime, -1L), socialWorkAgeMap, BigDecimal.ZERO);
                    socialWorkAgeMap.putAll(getSplitDateMap(joinWorkTime, endDate, joinWorkTime, adjustWorkAge, precision));
                } else {
                    setDateRangeInMap(startDate, endDate, socialWorkAgeMap, BigDecimal.ZERO);
                }
            } else {
                //走拆分日期区间取社工龄
                socialWorkAgeMap = getSplitDateMap(startDate, endDate, joinWorkTime, adjustWorkAge, precision);
            }
            // Adjacent ranges that ended up with the same value are collapsed before storing.
            empSocialWorkAgeMap.put(employeeId, mergeSameSerLenHandle(socialWorkAgeMap));
        }
        return empSocialWorkAgeMap;
    }

    /**
     * 合并值相同的相邻区间
     *
     * @param serlenMap
     * @return
     */
    private Map<String, Double> mergeSameSerLenHandle(Map<String, Double> serlenMap) {
        // Walks the entries in insertion order, which is chronological because every builder
        // appends ranges in date order. Runs of equal values become one key spanning the first
        // start to the last end. Example: A=1.0, B=1.0, C=2.0 gives "A.start~B.end"=1.0 and C=2.0;
        // equal values that are not adjacent stay apart.
        Map<String, Double> resultMap = new LinkedHashMap<>();
        // The entry set is copied to an array so the loop can look ahead by index and jump i past
        // a merged run.
        Object[] serlenMapEntryArray = serlenMap.entrySet().toArray();
        for (int i = 0; i < serlenMapEntryArray.length; i++) {
            Entry<String, Double> entry = (Entry<String, Double>) serlenMapEntryArray[i];
            // The last entry is stored as it is when it is reached on its own, either because the
            // map has one entry or because the previous run stopped just before it.
            if (i == serlenMapEntryArray.length - 1) {
                resultMap.put(entry.getKey(), entry.getValue());
            }
            for (int j = 1; i + j < serlenMapEntryArray.length; j++) {
                Entry<String, Double> notSameEntry = (Entry<String, Double>) serlenMapEntryArray[i + j];
                // The first differing entry ends the run at the entry before it. Setting i to
                // i+j-1 makes the outer i++ land on that differing entry, which then starts the
                // next run. An entry whose value is null matches neither branch and is stored only
                // if it is the last.
                if (entry.getValue() != null && !entry.getValue().equals(notSameEntry.getValue())) {
                    Entry<String, Double> lastEntry = (Entry<String, Double>) serlenMapEntryArray[i + j - 1];
                    String newKey = entry.getKey().split("~")[0] + "~" + lastEntry.getKey().split("~")[1];
                    resultMap.put(newKey, entry.getValue());
                    i = i + j - 1;
                    break;
                } else if (entry.getValue() != null && entry.getValue().equals(notSameEntry.getValue()) && i + j == serlenMapEntryArray.length - 1) {
                    Entry<String, Double> lastEntry = (Entry<String, Double>) serlenMapEntryArray[i + j];
                    String newKey = entry.getKey().split("~")[0] + "~" + lastEntry.getKey().split("~")[1];
                    resultMap.put(newKey, entry.getValue());
                    i = i + j;
                    break;
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据起始日期和截至日期拆分出若干日期区间
     *
     * @param startDate    起始日期
     * @param endDate      截至日期
     * @param joinWorkTime 参加工作时间（社会工龄起点）
     * @param adjustTime   调整工龄
     * @param precision    精度
     * @return 拆分日期
     */
    private Map<String, Double> getSplitDateMap(Date startDate, Date endDate, Date joinWorkTime, BigDecimal adjustTime, BigDecimal precision) {
        //开始结束之间的差值
        BigDecimal minWorkYear = HRPerserlenHelper.calcYearsDiffWithRoundingMode(startDate, joinWorkTime,
                RoundingMode.DOWN);
        // minWorkYear is the year count at startDate and maxWorkYear the count at endDate, both
        // measured from joinWorkTime and rounded down; the handler compares them in precision
        // steps.
        BigDecimal maxWorkYear = HRPerserlenHelper.calcYearsDiffWithRoundingMode(endDate, joinWorkTime,
                RoundingMode.DOWN);
        return continuousSocialWorkSerLenHandle(joinWorkTime, startDate, endDate, minWorkYear, maxWorkYear, precision, adjustTime);
    }

    /**
     * 计算司龄
     *
     * @param employeeIds 员工id集合
     * @param startDate   起始日期
     * @param endDate     截至日期
     * @param precision   精度
     * @param empIdPIDMap value：人员信息ID，key：员工id
     * @param allPerIdPIDMap value：人员信息id，key：人员id
     * @return empCompanyWorkAgeMap 员工区间对应司龄
     */
    @Override
    public Map<Long, Map<String, Double>> empCompanyWorkAgeCal(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision,
                                                               Map<Long, Long> empIdPIDMap, Map<Long, Long> allPerIdPIDMap) {
        // Current employment relation records, grouped by the pID of each person in
        // allPerIdPIDMap.
        Map<Long, List<DynamicObject>> pIDEmpEntRelsMap = getPIDEmpEntRelsMap(allPerIdPIDMap);

        Map<Long, Map<String, Double>> empCompanyWorkAgeMap = new LinkedHashMap<>(16);
        // When none of the persons has a record, the result is an empty map, so no employee gets
        // even a zero range.
        if (pIDEmpEntRelsMap.size() > 0) {
            // Each employee gets its pID's record list; employees sharing a pID share one list
            // instance. An employee whose pID has no records gets an empty list, which later
            // yields a single zero range for the whole query.
            Map<Long, List<DynamicObject>> empEmpEntRelsMap = empIdPIDMap.entrySet().stream().collect(Collectors.toMap(Entry::getKey, entry -> pIDEmpEntRelsMap.get(entry.getValue()) != null ? (List<DynamicObject>) pIDEmpEntRelsMap.get(entry.getValue()) : new ArrayList<>(10)));
            // 计算司龄
            empCompanyWorkAgeMap = doEmpCompanyWorkAgeCal(empEmpEntRelsMap, startDate, endDate, precision);
        }
        return empCompanyWorkAgeMap;
    }

    private Map<Long, List<DynamicObject>> getPIDEmpEntRelsMap(Map<Long, Long> allPerIdPIDMap) {
        // Each record is grouped by the id of its person reference; the filters limit the query to
        // current, finished, valid records of the requested persons.
        Map<Long, List<DynamicObject>> perIdEmpEntRelMap = Arrays.stream(HRPIEmployeeRepository.empentrelServiceHelper.query("person,adjustlength,startdate,enddate,serviceagescheme", new QFilter[]{
                new QFilter("person", "in", allPerIdPIDMap.keySet()), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getStatusFilters(),
                QFilterUtil.getCurrentQf(),
                QFilterUtil.getInitStatusFinish()
        })).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("person").getLong("id")));
        // Re-keys the per-person groups by pID, so several persons mapped to one pID pool their
        // records.
        return getPIDDynListMap(allPerIdPIDMap, perIdEmpEntRelMap);
    }

    private Map<Long, Map<String, Double>> doEmpCompanyWorkAgeCal(Map<Long, List<DynamicObject>> empEmpEntRelsMap, Date startDate, Date endDate, BigDecimal precision) {
        Map<Long, Map<String, Double>> empCompanyWorkAgeMap = new HashMap<>(empEmpEntRelsMap.size() * 2);
        for (Entry<Long, List<DynamicObject>> entry : empEmpEntRelsMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<DynamicObject> empEntRels = entry.getValue();
            // Sorting by start and then end makes listAllDate append boundaries in record order,
            // and lets doCalcCompanyWorkAge and the walk treat earlier records as predecessors.
            Comparator<DynamicObject> comparing = Comparator.comparing(o1 -> (Date) o1.getDate(STARTDATE));
            Comparator<DynamicObject> dynamicObjectComparator = comparing.thenComparing(p -> (Date) p.getDate(ENDDATE));
            empEntRels.sort(dynamicObjectComparator);

            List<Tuple<Date, DynamicObject>> allDateMap = new ArrayList<>(10);
            listAllDate(startDate, endDate, empEntRels, allDateMap);
            // A map copy of the sorted records; doCalcCompanyWorkAge reads it by key and re-sorts
            // it by start date itself.
            List<Map<String, Object>> empEntRelMapList = DynamicTransformUtil.dynamicListToMap(empEntRels);
            Map<String, Double> companyWorkAgeMap = new LinkedHashMap<>();
            // Tenure at startDate, including adjustments and earlier records; it fills a leading
            // stretch when the range starts after service that a later record continues.
            BigDecimal startDateCompanyWorkAge = doCalcCompanyWorkAge(startDate, empEntRelMapList, precision);
            doCalcCompanyWorkAge(endDate, empEntRelMapList, precision);
            // Two entries mean no boundary falls inside the range: either only the two null
            // markers, or one record starting exactly on startDate and ending after endDate. The
            // first overlapping record then drives one continuous calculation, or the range is all
            // zero.
            if (allDateMap.size() == 2) {
                DynamicObject curEmpent = getCurrentEmpent(startDate, endDate, empEntRels);
                if (null != curEmpent) {
                    companyWorkAgeMap.putAll(continuousCompanyWorkAge(startDate, endDate, precision, empEntRelMapList, curEmpent));
                } else {
                    setDateRangeInMap(startDate, endDate, companyWorkAgeMap, BigDecimal.ZERO);
                }
            } else if (allDateMap.size() == 3) {
                // Three entries with a leading null marker mean exactly one boundary inside the
                // range, handled as a single split; other shapes go through the general pairwise
                // walk.
                if (null == allDateMap.get(0).item2) {
                    // 01有一段任职时间，起始或结束日期有存在空窗期
                    calculateCompanyWorkAgeSingle(allDateMap, companyWorkAgeMap, startDate, endDate, precision, empEntRelMapList, startDateCompanyWorkAge);
                } else {
                    // 0x1或0x10
                    calculateCompanyWorkAgeMulti(allDateMap, companyWorkAgeMap, startDate, endDate, precision, empEntRelMapList, startDateCompanyWorkAge);
                }
            } else {
                calculateCompanyWorkAgeMulti(allDateMap, companyWorkAgeMap, startDate, endDate, precision, empEntRelMapList, startDateCompanyWorkAge);
            }
            empCompanyWorkAgeMap.put(employeeId, mergeSameSerLenHandle(companyWorkAgeMap));
        }
        return empCompanyWorkAgeMap;
    }

    /**
     * Splits the range at the single inner boundary. Example: a record 2019-01-01..2021-03-31 and
     * range 2021-01-01..2021-12-31 give boundary 2021-04-01. Because the record is active at
     * startDate, 2021-01-01..2021-03-31 is stepped from the record and 2021-04-01..2021-12-31 is
     * zero.
     */
    private void calculateCompanyWorkAgeSingle(List<Tuple<Date, DynamicObject>> allDateMap, Map<String, Double> companyWorkAgeMap, Date startDate, Date endDate, BigDecimal precision, List<Map<String, Object>> empEntRelMapList, BigDecimal startDateCompanyWorkAge) {
        Date middleDate = allDateMap.get(1).item1;
        DynamicObject empEntRelObj = allDateMap.get(1).item2;
        Date empEntRelObjStartDate = empEntRelObj.getDate(STARTDATE);
        Date empEntRelObjEndDate = empEntRelObj.getDate(ENDDATE);
        // The record was already running at startDate and ends inside the range, so the service
        // runs first and the gap comes after the boundary.
        if (startDate.compareTo(empEntRelObjStartDate) > 0 && startDate.compareTo(empEntRelObjEndDate) <= 0) {
            //起始日在任职时间区间范围内
            companyWorkAgeMap.putAll(continuousCompanyWorkAge(startDate, getEndDate(startDate, middleDate), precision, empEntRelMapList, empEntRelObj));
            setDateRangeInMap(middleDate, endDate, companyWorkAgeMap, BigDecimal.ZERO);
        } else {
            // Here the boundary is the record's start inside the range. The stretch before it is
            // zero when it begins after startDate; otherwise it carries the tenure at startDate.
            // Service then runs from middleDate to endDate.
            if (startDate.compareTo(middleDate) < 0) {
                setDateRangeInMap(startDate, getEndDate(startDate, middleDate), companyWorkAgeMap, BigDecimal.ZERO);
            } else {
                setDateRangeInMap(startDate, getEndDate(startDate, middleDate), companyWorkAgeMap, startDateCompanyWorkAge);
            }
            companyWorkAgeMap.putAll(continuousCompanyWorkAge(middleDate, endDate, precision, empEntRelMapList, empEntRelObj));
        }
    }

    /**
     * Example: range 2021-01-01..2021-12-31 with A 2020-05-01..2021-03-31 and B
     * 2021-06-01..2022-02-28. The list is (2021-01-01,null), (2021-04-01,A), (2021-06-01,B),
     * (2021-12-31,null). The pair null/A with next B gives A stepped for 2021-01-01..2021-03-31.
     * A/B gives zero for 2021-04-01..2021-05-31. B/null, whose entry two back is A, gives B
     * stepped for 2021-06-01..2021-12-31.
     */
    private void calculateCompanyWorkAgeMulti(List<Tuple<Date, DynamicObject>> allDateMap, Map<String, Double> companyWorkAgeMap, Date startDate, Date endDate, BigDecimal precision, List<Map<String, Object>> empEntRelMapList, BigDecimal startDateCompanyWorkAge) {
        //遍历allDateMap挨个区间计算
        for (int i = 1; i < allDateMap.size(); i++) {
            // Each adjacent pair covers [preDate, curDate). A leading null marker is followed
            // either by a record's own start, when the next entry is the same record, or by the
            // end boundary of a record already running. Two entries of one record mean service
            // between its start and end. Different records mean a zero gap, written only when
            // preDate is before curDate.
            Date curDate = allDateMap.get(i).item1;
            Date preDate = allDateMap.get(i - 1).item1;
            //上一个对象
            DynamicObject preDateEmpEnt = allDateMap.get(i - 1).item2;
            //当前对象
            DynamicObject curDateEmpEnt = allDateMap.get(i).item2;
            //如果上一个为空（区间起始的空窗期标记）
            if (preDateEmpEnt == null) {
                //取下一个和本身对比，判断本身对象是否是空窗期
                if (curDateEmpEnt.equals(allDateMap.get(i + 1).item2)) {
                    // The first pair with a real gap before a record's start is zero-filled.
                    // Otherwise the stretch from startDate takes the tenure already reached at
                    // startDate.
                    if (i == 1 && preDate.compareTo(curDate) < 0) {
                        setDateRangeInMap(preDate, getEndDate(preDate, curDate), companyWorkAgeMap, BigDecimal.ZERO);
                    } else {
                        setDateRangeInMap(startDate, getEndDate(startDate, curDate), companyWorkAgeMap, startDateCompanyWorkAge);
                    }
                } else {
                    //如果空窗期前后是两段不连续的任职信息，累计前段时间区间
                    companyWorkAgeMap.putAll(continuousCompanyWorkAge(startDate, getEndDate(startDate, curDate), precision, empEntRelMapList, curDateEmpEnt));
                }
                //如果当前为空，上一个不空
            } else if (curDateEmpEnt == null) {
                //上一个与上上一个相同说明任职已结束，剩余区间置0；否则按上一个任职连续计算司龄
                DynamicObject prePreDateEmpEnt = allDateMap.get(i - 2).item2;
                // The trailing endDate marker follows a record's end boundary when the entry two
                // back is the same record, so service ended inside the range and the rest is zero.
                if (preDateEmpEnt.equals(prePreDateEmpEnt)) {
                    BigDecimal len = BigDecimal.ZERO;
                    setDateRangeInMap(preDate, endDate, companyWorkAgeMap, len);
                } else {
                    // Otherwise the last boundary is a record start whose end lies past endDate,
                    // so that record runs continuously to endDate.
                    companyWorkAgeMap.putAll(continuousCompanyWorkAge(preDate, endDate, precision, empEntRelMapList, preDateEmpEnt));
                }
            } else if (curDateEmpEnt.equals(preDateEmpEnt)) {
                //相邻两个不是空，且对象相同
                companyWorkAgeMap.putAll(continuousCompanyWorkAge(preDate, getEndDate(preDate, curDate), precision, empEntRelMapList, curDateEmpEnt));
            } else if (preDate.before(curDate)) {
                //如果相邻两个非空，对象不同
                BigDecimal len = BigDecimal.ZERO;
                //如果时间区间内的开始和结束不一样，也就是证明不是一条任职记录的结束，则可以将区间间的起始值累计到map中
                setDateRangeInMap(preDate, getEndDate(preDate, curDate), companyWorkAgeMap, len);
            }
        }
    }

    /**
     * Turns a boundary date into the last day of the range before it, so getEndDate(2021-04-01,
     * 2021-06-01) is 2021-05-31. Equal dates return the date itself so a one-day range survives,
     * and a null start always steps back one day.
     */
    private Date getEndDate(Date startDate, Date endDate) {
        if (startDate != null) {
            boolean isEqual = startDate.equals(endDate);
            if (isEqual) {
                return endDate;
            }
        }
        return HRDateTimeUtils.addDay(endDate, -1L);
    }

    /**
     * 将范围内的所有涉及的任职经历的起始和结束日集和放入map中和对应需要的任职经历记录，例：02-01,06-03,09-20
     *
     * @param startDate
     * @param endDate
     * @param dyns
     * @param allDateMap
     */
    private void listAllDate(Date startDate, Date endDate, List<DynamicObject> dyns, List<Tuple<Date, DynamicObject>> allDateMap) {
        // The startDate marker is added only when no record starts on startDate, so the first
        // entry is either that marker or such a record's start.
        Optional<DynamicObject> optional = dyns.stream().filter(dynamicObject -> dynamicObject.getDate(STARTDATE).compareTo(startDate) == 0).findFirst();
        if (!optional.isPresent()) {
            allDateMap.add(Tuple.create(startDate, null));
        }
        for (DynamicObject dyn : dyns) {
            Date dynStartDate = dyn.getDate(STARTDATE);
            Date dynEndDate = dyn.getDate(ENDDATE);
            // A record's start inside the range, inclusive at both ends, becomes a boundary tagged
            // with that record.
            if (dynStartDate.compareTo(startDate) >= 0 && dynStartDate.compareTo(endDate) <= 0) {
                allDateMap.add(Tuple.create(dynStartDate, dyn));
            }
            if (dynEndDate.compareTo(startDate) >= 0 && dynEndDate.compareTo(endDate) <= 0) {
                // The stored boundary is the day after the end, the first day without this record.
                // The list is not re-sorted, so its order follows the record order.
                Date oneDayAfterDynEndDate = HRDateTimeUtils.addDay(dynEndDate, 1L);
                allDateMap.add(Tuple.create(oneDayAfterDynEndDate, dyn));
            }
        }
        // The endDate marker is always appended last, so every walk ends on a null entry.
        allDateMap.add(Tuple.create(endDate, null));
    }

    /**
     * 判断起始日期在区间多条任职经历里对应哪条
     *
     * @param startDate
     * @param endDate
     * @param empEntRels
     * @return
     */
    private DynamicObject getCurrentEmpent(Date startDate, Date endDate, List<DynamicObject> empEntRels) {
        // Returns the first record, in sorted order, that covers the whole range or has its start
        // or end inside it; null means the range touches no record.
        for (DynamicObject dyn : empEntRels) {
            Date dynStartDate = dyn.getDate(STARTDATE);
            Date dynEndDate = dyn.getDate(ENDDATE);
            DynamicObject currentDyn = getCurrentDyn(startDate, endDate, empEntRels, dyn, dynStartDate, dynEndDate);
            if (currentDyn != null) {
                return currentDyn;
            }
        }
        return null;
    }

    /**
     * 连续区间任职起始日
     *
     * @param startDate
     * @param endDate
     * @param precision
     * @param empEntRelMapList
     * @param curEmpEntRel
     * @return
     */
    private Map<String, Double> continuousCompanyWorkAge(Date startDate, Date endDate, BigDecimal precision, List<Map<String, Object>> empEntRelMapList, DynamicObject curEmpEntRel) {
        //开始结束之间的差值
        BigDecimal minWorkYear = doCalcCompanyWorkAgeWithoutAdjust(startDate, curEmpEntRel);
        // minWorkYear and maxWorkYear are this record's own years at the two range ends, without
        // adjustments; they decide whether the range needs splitting at step dates.
        BigDecimal maxWorkYear = doCalcCompanyWorkAgeWithoutAdjust(endDate, curEmpEntRel);
        Date firstDate = curEmpEntRel.getDate(STARTDATE);
        BigDecimal preComWorkAgeSum = BigDecimal.ZERO;
        String ageScheme = curEmpEntRel.getString("serviceagescheme");
        // Under scheme "2" the record also carries the tenure built up by the records that started
        // before it, measured at its own start date.
        if ("2".equals(ageScheme)) {
            preComWorkAgeSum = doCalcCompanyWorkAge(firstDate, empEntRelMapList, precision);
        }
        BigDecimal adjustLength = BigDecimal.ZERO;
        // The record's own adjustment is added only when the record began on or before the range
        // start.
        if (firstDate.compareTo(startDate) <= 0) {
            adjustLength = curEmpEntRel.getBigDecimal("adjustlength");
        }
        // addAge is added to every value written for this range.
        BigDecimal addAge = preComWorkAgeSum.add(adjustLength);
        return continuousComWorkAgeHandle(firstDate, startDate, endDate, minWorkYear, maxWorkYear, precision, addAge);
    }

    private BigDecimal doCalcCompanyWorkAge(Date date, List<Map<String, Object>> dataMaps, BigDecimal precision) {
        // Sorts the shared map list in place by start date before summing.
        dataMaps.sort(HRPISerLenCalServiceNewImpl::compareAsc);
        BigDecimal age = BigDecimal.ZERO;
        for (Map<String, Object> dataMap : dataMaps) {
            Date startDate = (Date) dataMap.get(STARTDATE);
            // Records starting on or after the given date contribute nothing, including one that
            // starts exactly on it.
            if (date.compareTo(startDate) <= 0) {
                continue;
            }
            Date endDate = (Date) dataMap.get(ENDDATE);
            Object ageScheme = dataMap.get("serviceagescheme");
            BigDecimal adjustLength = (BigDecimal) dataMap.get("adjustlength");
            BigDecimal years = BigDecimal.ZERO;
            // A record that ended before the date counts its full length; one still running counts
            // up to the date.
            if (date.before(startDate) || date.compareTo(endDate) > 0) {
                if (endDate.before(date)) {
                    years = DateUtil.calcYearsDiff(endDate, startDate);
                }
            } else {
                years = DateUtil.calcYearsDiff(date, startDate);
            }
            // Floors to a whole number of precision steps: 2.3 years at precision 0.5 gives 4
            // steps, which is 2.0.
            years = years.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
            // Scheme "1" or an empty scheme restarts the total at this record; other schemes add
            // onto earlier records. Example at precision 0.5: A ended at 2.3 years and B is active
            // at 1.6 years with adjustment 0.5. Accumulating gives 2.0 + 1.5 + 0.5 = 4.0, while a
            // scheme "1" on B gives 2.0.
            if ("1".equals(ageScheme) || StringUtils.isEmpty(ageScheme)) {
                age = years.add(adjustLength);
            } else {
                age = age.add(years).add(adjustLength);
            }
        }

        return age;
    }

    /**
     * A date before the record start gives 0 and a date after its end gives the record's full
     * length; otherwise it gives the years from start to date, rounded down.
     */
    private BigDecimal doCalcCompanyWorkAgeWithoutAdjust(Date date, DynamicObject curEmpEntRel) {
        BigDecimal age = BigDecimal.ZERO;
        Date startDate = curEmpEntRel.getDate(STARTDATE);
        if (date.before(startDate)) {
            return BigDecimal.ZERO;
        }
        Date endDate = curEmpEntRel.getDate(ENDDATE);
        if (date.before(startDate) || date.compareTo(endDate) > 0) {
            if (endDate.before(date)) {
                age = DateUtil.calcYearsDiff(endDate, startDate);
            }
        } else {
            age = HRPerserlenHelper.calcYearsDiffWithRoundingMode(date, startDate, RoundingMode.DOWN);
        }
        return age;
    }

    /**
     * 根据开始时间排序的排序
     *
     * @param map0
     * @param map1
     * @return
     */
    private static int compareAsc(Map<String, Object> map0, Map<String, Object> map1) {
        // Orders the maps by ascending start date.
        return ((Date) map0.get(STARTDATE)).before((Date) map1.get(STARTDATE)) ? -1 : 1;
    }

    /**
     * 计算员工区间对应的入司年限
     *
     * @param employeeIds
     * @param startDate
     * @param endDate
     * @param precision
     * @param empIdPIDMap value: 人员信息的ID，key：员工ID
     * @param allPerIdPIDMap value: 人员信息ID，key：人员ID
     * @return
     */
    @Override
    public Map<Long, Map<String, Double>> empComSerCountCal(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision, Map<Long, Long> empIdPIDMap, Map<Long, Long> allPerIdPIDMap) {

        // Current hrpi_perserlen records grouped by pID; the result shapes and the empty-result
        // rule match the company tenure path.
        Map<Long, List<DynamicObject>> pidPerSerLensMap = getPIDPerSerLensMap(allPerIdPIDMap);

        Map<Long, Map<String, Double>> empComSerCountMap = new LinkedHashMap<>(16);
        if (pidPerSerLensMap.size() > 0) {
            // Each employee gets its pID's list, or a new empty list that later yields one zero
            // range.
            Map<Long, List<DynamicObject>> empPerSerLensMap = empIdPIDMap.entrySet().stream().collect(Collectors.toMap(Entry::getKey, entry -> pidPerSerLensMap.get(entry.getValue()) != null ? (List<DynamicObject>) pidPerSerLensMap.get(entry.getValue()) : new ArrayList<>(10)));
            // 计算入司年限
            empComSerCountMap = doEmpComSerCountCal(empPerSerLensMap, startDate, endDate, precision);
        }
        return empComSerCountMap;
    }

    private Map<Long, List<DynamicObject>> getPIDPerSerLensMap(Map<Long, Long> allPerIdPIDMap) {
        HRBaseServiceHelper perSerLenHelper = new HRBaseServiceHelper("hrpi_perserlen");
        // The fields include the nested employee end date used as each record's end; the filters
        // are only data status and current.
        Map<Long, List<DynamicObject>> perIdPerSerLenMap = Arrays.stream(perSerLenHelper.query(String.join(",", "person", "employee.id", "employee.startdate", "employee.enddate", "firstjoincomdate", JOINCOMDATE, ADJUSTCOMTIME, COMSERCOUNT), new QFilter[]{
                new QFilter("person", "in", allPerIdPIDMap.keySet()), QFilterUtil.getDataStatusFilter(), QFilterUtil.getCurrentQf()
        })).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("person").getLong("id")));
        return getPIDDynListMap(allPerIdPIDMap, perIdPerSerLenMap);
    }

    /**
     * Appends the lists of all persons mapped to the same pID into one list. Their order follows
     * the iteration of the grouped map, so callers sort afterwards.
     */
    private Map<Long, List<DynamicObject>> getPIDDynListMap(Map<Long, Long> allPerIdPIDMap, Map<Long, List<DynamicObject>> perIdPerSerLenMap) {
        Map<Long, List<DynamicObject>> pIdPerSerLensMap = new HashMap<>(16);
        for (Entry<Long, List<DynamicObject>> entry : perIdPerSerLenMap.entrySet()) {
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

    private Map<Long, Map<String, Double>> doEmpComSerCountCal(Map<Long, List<DynamicObject>> empPerSerLensMap, Date startDate, Date endDate, BigDecimal precision) {
        Map<Long, Map<String, Double>> empComSerCountMap = new HashMap<>(16);
        for (Entry<Long, List<DynamicObject>> entry : empPerSerLensMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<DynamicObject> empPerSerLens = entry.getValue();
            //将任职经历对象按照入司起始时间排序
            empPerSerLens.sort(Comparator.comparing(o1 -> (Date) o1.getDate(JOINCOMDATE)));

            List<Tuple<Date, DynamicObject>> allDateMap = new ArrayList<>(10);
            // 将范围内的所有涉及的任职经历的起始和结束日集和放入map中和对应需要的任职经历记录，例：02-01,06-03,09-20
            listAllEmpComSerCountDate(startDate, endDate, empPerSerLens, allDateMap);

            Map<String, Double> serlenMap = new LinkedHashMap<>();
            // Service count at startDate, including adjustments and the totals of finished earlier
            // records.
            BigDecimal startDateCalComSerCount = doCalComSerCount(startDate, empPerSerLens, precision);
            // Same two-entry rule as the tenure path: no boundary falls inside the range apart
            // from a record starting exactly on startDate.
            if (allDateMap.size() == 2) {
                //如果加起来总数只有2，证明查询区间内没有任职经历的起止日
                DynamicObject curPerSerLen = this.getCurrentPerServLen(startDate, endDate, empPerSerLens);
                if (null != curPerSerLen) {
                    serlenMap.putAll(continuousCalComSerCount(startDate, endDate, precision, empPerSerLens, curPerSerLen));
                } else {
                    //如果当前人连续区间任职经历为空，则说明整个区间为空窗期，置0即可
                    setDateRangeInMap(startDate, endDate, serlenMap, BigDecimal.ZERO);
                }
            } else if (allDateMap.size() == 3) {
                if (null == allDateMap.get(0).item2) {
                    // 01有一段任职时间，起始或结束日期有存在空窗期
                    calculateComSerCountSingle(allDateMap, serlenMap, startDate, endDate, precision, empPerSerLens, startDateCalComSerCount);
                } else {
                    // 0x1或0x10
                    calculateComSerCountMulti(allDateMap, serlenMap, startDate, endDate, precision, empPerSerLens, startDateCalComSerCount);
                }
            } else {
                calculateComSerCountMulti(allDateMap, serlenMap, startDate, endDate, precision, empPerSerLens, startDateCalComSerCount);
            }
            empComSerCountMap.put(employeeId, mergeSameSerLenHandle(serlenMap));
        }
        return empComSerCountMap;
    }

    private void calculateComSerCountSingle(List<Tuple<Date, DynamicObject>> allDateMap, Map<String, Double> serlenMap, Date startDate, Date endDate, BigDecimal precision, List<DynamicObject> empPerSerLens, BigDecimal startDateCalComSerCount) {
        // The boundary is clamped to endDate because a record ending on endDate has its end
        // boundary at endDate+1.
        Date middleDate = allDateMap.get(1).item1.compareTo(endDate) > 0 ? endDate : allDateMap.get(1).item1;
        DynamicObject perSerLen = allDateMap.get(1).item2;
        Date perSerLenStartDate = perSerLen.getDate(JOINCOMDATE);
        Date perSerLenEndDate = perSerLen.getDynamicObject("employee").getDate("enddate");
        // In that case the boundary is moved back to endDate+1. Example: end 2021-12-31 and range
        // end 2021-12-31 give service up to 2021-12-31 and an empty zero range, since
        // setDateRangeInMap ignores start > end.
        if (perSerLenEndDate.compareTo(endDate) == 0) {
            middleDate = HRDateTimeUtils.addDay(middleDate, 1L);
        }
        // The record was active at startDate and ends inside the range, so service comes first and
        // the rest is zero.
        if (startDate.compareTo(perSerLenStartDate) > 0 && startDate.compareTo(perSerLenEndDate) <= 0) {
            //起始日在入职时间范围内
            serlenMap.putAll(continuousCalComSerCount(startDate, getEndDate(startDate, middleDate), precision, empPerSerLens, perSerLen));
            setDateRangeInMap(middleDate, endDate, serlenMap, BigDecimal.ZERO);
        } else {
            // Here the record starts inside the range; the stretch before it is zero or carries
            // the count at startDate, and service runs from the join date to endDate.
            if (startDate.compareTo(middleDate) < 0) {
                setDateRangeInMap(startDate, getEndDate(startDate, middleDate), serlenMap, BigDecimal.ZERO);
            } else {
                setDateRangeInMap(startDate, getEndDate(startDate, middleDate), serlenMap, startDateCalComSerCount);
            }
            serlenMap.putAll(continuousCalComSerCount(middleDate, endDate, precision, empPerSerLens, perSerLen));
        }
    }

    private void calculateComSerCountMulti(List<Tuple<Date, DynamicObject>> allDateMap, Map<String, Double> serlenMap, Date startDate, Date endDate, BigDecimal precision, List<DynamicObject> empPerSerLens, BigDecimal startDateCalComSerCount) {
        //遍历allDateMap挨个区间计算
        for (int i = 1; i < allDateMap.size(); i++) {
            // Same pairwise walk as the tenure path, with records bounded by join date and
            // employee end date.
            Date curDate = allDateMap.get(i).item1;
            Date preDate = allDateMap.get(i - 1).item1;
            //上一个入司对象
            DynamicObject preDatePerSerLen = allDateMap.get(i - 1).item2;
            //当前入司对象
            DynamicObject curDatePerSerLen = allDateMap.get(i).item2;
            //如果上一个入司对象为空（区间起始的空窗期标记）
            if (preDatePerSerLen == null) {
                //取下一个入司对象和本身对比，判断本身对象是否是空窗期
                if (curDatePerSerLen.equals(allDateMap.get(i + 1).item2)) {
                    // A real gap before a record's join date is zero on the first pair; otherwise
                    // the stretch from startDate carries the count at startDate.
                    if (i == 1 && preDate.compareTo(curDate) < 0) {
                        setDateRangeInMap(preDate, getEndDate(preDate, curDate), serlenMap, BigDecimal.ZERO);
                    } else {
                        setDateRangeInMap(startDate, getEndDate(startDate, curDate), serlenMap, startDateCalComSerCount);
                    }
                } else {
                    //如果空窗期前后是两段不连续的入司信息，累计前段时间区间
                    serlenMap.putAll(continuousCalComSerCount(startDate, getEndDate(startDate, curDate), precision, empPerSerLens, curDatePerSerLen));
                }
            } else if (curDatePerSerLen == null) {
                //如果当前为空，上一个不空
                //上一个与上上一个相同说明入司记录已结束，剩余区间置0；否则按上一个入司记录连续计算
                if (preDatePerSerLen.equals(allDateMap.get(i - 2).item2)) {
                    // The record ended inside the range, since its join and end boundaries are
                    // adjacent, so everything up to endDate is zero.
                    setDateRangeInMap(preDate, endDate, serlenMap, BigDecimal.ZERO);
                } else {
                    // The last boundary is a join date of a record still running past endDate, so
                    // it is counted continuously to endDate.
                    serlenMap.putAll(continuousCalComSerCount(preDate, endDate, precision, empPerSerLens, preDatePerSerLen));
                }
            } else if (curDatePerSerLen.equals(preDatePerSerLen)) {
                //相邻两个不是空，且对象相同
                serlenMap.putAll(continuousCalComSerCount(preDate, getEndDate(preDate, curDate), precision, empPerSerLens, curDatePerSerLen));
            } else {
                //相邻两个不是空，且对象不同
                BigDecimal len = BigDecimal.ZERO;
                //如果时间区间内的开始和结束不一样，也就是证明不是一条入职记录的结束，则可以将区间间的起始值累计到map中
                if (preDate.before(curDate)) {
                    // The gap between one record's end and the next record's join date is zero;
                    // nothing is written when the boundaries coincide.
                    setDateRangeInMap(preDate, getEndDate(preDate, curDate), serlenMap, len);
                }
            }
        }
    }

    /**
     * 将范围内的所有涉及的入司任职经历的起始和结束日集和放入map中和对应需要的入司任职经历记录，例：02-01,06-03,09-20
     *
     * @param startDate
     * @param endDate
     * @param dyns
     * @param allDateMap
     */
    private void listAllEmpComSerCountDate(Date startDate, Date endDate, List<DynamicObject> dyns, List<Tuple<Date, DynamicObject>> allDateMap) {
        //查找joincomdate 等于起始时间的是否存在，需要比较的是区间起始时间对比joincomdate
        Optional<DynamicObject> optional = dyns.stream().filter(dynamicObject -> dynamicObject.getDate(JOINCOMDATE).compareTo(startDate) == 0).findFirst();
        // Without a record joining exactly on startDate, a null marker opens the list; the
        // boundary rules match listAllDate.
        if (!optional.isPresent()) {
            //拼凑起始时间的空窗期
            allDateMap.add(Tuple.create(startDate, null));
        }
        for (DynamicObject dyn : dyns) {
            Date dynStartDate = dyn.getDate(JOINCOMDATE);
            //get realendday
            Date dynEndDate = dyn.getDynamicObject("employee").getDate("enddate");
            //判断是否有的任职经历处于查询的时间范围内，区间起始时间在入职时间的区间内
            if (dynStartDate.compareTo(startDate) >= 0 && dynStartDate.compareTo(endDate) <= 0) {
                // A join date inside the range becomes a boundary tagged with its record.
                allDateMap.add(Tuple.create(dynStartDate, dyn));
            }
            //判断是否有的任职经历处于查询的时间范围内，区间起始时间在离职日期的区间内
            if (dynEndDate.compareTo(startDate) >= 0 && dynEndDate.compareTo(endDate) <= 0) {
                // The day after the employee end date marks the first day without this record.
                Date oneDayAfterDynEndDate = HRDateTimeUtils.addDay(dynEndDate, 1L);
                allDateMap.add(Tuple.create(oneDayAfterDynEndDate, dyn));
            }
        }

        allDateMap.add(Tuple.create(endDate, null));
    }

    /**
     * 查找与查询区间有交集的入司记录
     *
     * @param startDate
     * @param endDate
     * @param dyns
     * @return
     */
    private DynamicObject getCurrentPerServLen(Date startDate, Date endDate, List<DynamicObject> dyns) {
        // Returns the first record, in join-date order, that overlaps the range in one of the
        // three ways getCurrentDyn tests.
        for (DynamicObject dyn : dyns) {
            Date dynStartDate = dyn.getDate(JOINCOMDATE);
            Date dynEndDate = dyn.getDynamicObject("employee").getDate("enddate");
            DynamicObject currentDyn = getCurrentDyn(startDate, endDate, dyns, dyn, dynStartDate, dynEndDate);
            if (currentDyn != null) {
                return currentDyn;
            }
        }
        return null;
    }

    /**
     * 记录覆盖查询区间，或其起止日落在查询区间内时返回该记录，否则返回null
     *
     * @param startDate
     * @param endDate
     * @param dyns
     * @param dyn
     * @param dynStartDate
     * @param dynEndDate
     * @return
     */
    private DynamicObject getCurrentDyn(Date startDate, Date endDate, List<DynamicObject> dyns, DynamicObject dyn,
                                        Date dynStartDate, Date dynEndDate) {
        // The record spans the whole query range.
        if (dynStartDate.compareTo(startDate) <= 0 && dynEndDate.compareTo(endDate) >= 0) {
            return dyn;
        }
        // The record starts inside the range.
        if (dynStartDate.compareTo(startDate) >= 0 && dynStartDate.compareTo(endDate) <= 0) {
            return dyn;
        }
        // The record ends inside the range; a record wholly before or after the range returns
        // null.
        if (dynEndDate.compareTo(startDate) >= 0 && dynEndDate.compareTo(endDate) <= 0) {
            return dyn;
        }
        return null;
    }

    /**
     * 连续区间任职入司日开始
     *
     * @param startDate
     * @param endDate
     * @param precision
     * @param empPerSerLens
     * @param curEmpPerSerLen
     * @return
     */
    private Map<String, Double> continuousCalComSerCount(Date startDate, Date endDate, BigDecimal precision, List<DynamicObject> empPerSerLens, DynamicObject curEmpPerSerLen) {
        //开始结束之间的差值
        BigDecimal minWorkYear = doCalComSerCountWithoutAdjust(startDate, curEmpPerSerLen);
        // Both ends are measured only within this record; continuousComSerLenHandle adds the
        // adjustment and the predecessor's total.
        BigDecimal maxWorkYear = doCalComSerCountWithoutAdjust(endDate, curEmpPerSerLen);
        return continuousComSerLenHandle(startDate, endDate, minWorkYear, maxWorkYear, precision, empPerSerLens, curEmpPerSerLen);
    }

    /**
     * 不算调整司龄
     *
     * @param date
     * @param curComSerCount
     * @return
     */
    private BigDecimal doCalComSerCountWithoutAdjust(Date date, DynamicObject curComSerCount) {
        BigDecimal comSerCount = BigDecimal.ZERO;
        Date joinComDate = curComSerCount.getDate(JOINCOMDATE);
        //get realendday
        Date endDate = curComSerCount.getDynamicObject("employee").getDate("enddate");
        // Only dates from the join date through the end date count; dates outside give 0, not the
        // record's full length.
        if (date.compareTo(joinComDate) >= 0 && date.compareTo(endDate) <= 0) {
            comSerCount = HRPerserlenHelper.calcYearsDiffWithRoundingMode(date, joinComDate, RoundingMode.DOWN);
        }
        return comSerCount;
    }

    /**
     * 计算指定日期的司龄（含调整司龄及前段累计）
     *
     * @param date
     * @param empPerSerLens
     * @param precision
     * @return
     */
    private BigDecimal doCalComSerCount(Date date, List<DynamicObject> empPerSerLens, BigDecimal precision) {
        // Sums the floored years of every record active on the date with adjustments and
        // predecessor totals. A date after a record ends takes that record's comsercount. Example
        // at precision 0.5: A has comsercount 3.0, and B is active at 1.3 years with adjustment
        // 0.2, giving 1.0 + 3.0 + 0.2 = 4.2. A date in the gap before B joins gives 3.0.
        BigDecimal comSerCount = BigDecimal.ZERO;
        BigDecimal addCount = BigDecimal.ZERO;
        for (int i = 0; i < empPerSerLens.size(); i++) {
            DynamicObject currentEmpPerSerLen = empPerSerLens.get(i);
            Date joinComDate = currentEmpPerSerLen.getDate(JOINCOMDATE);
            BigDecimal adjustComTime = currentEmpPerSerLen.getBigDecimal(ADJUSTCOMTIME);
            //get realendday
            Date endDate = currentEmpPerSerLen.getDynamicObject("employee").getDate("enddate");
            // The record is active on the date; a date equal to the join date counts as not yet
            // started.
            if (date.compareTo(joinComDate) > 0 && date.compareTo(endDate) <= 0) {
                //如果是在入职日和离职日中间的区间
                BigDecimal currentComSerCount = HRPerserlenHelper.calcYearsDiffNew(date, joinComDate);
                //根据精度计算司龄
                currentComSerCount = currentComSerCount.divide(precision, 0, RoundingMode.DOWN).multiply(precision);
                comSerCount = comSerCount.add(currentComSerCount);
                // Only the immediately preceding record's stored total is carried, together with
                // this record's own adjustment.
                DynamicObject preEmpPerSerLen = i > 0 ? empPerSerLens.get(i - 1) : null;
                BigDecimal preComSerCount = preEmpPerSerLen != null ? preEmpPerSerLen.getBigDecimal("comsercount") : BigDecimal.ZERO;
                addCount = addCount.add(preComSerCount).add(adjustComTime);
            } else if (date.compareTo(joinComDate) >= 0 && date.compareTo(endDate) >= 0) {
                //如果是在入职日和离职日之后
                DynamicObject nextEmpPerSerLen = i != empPerSerLens.size() - 1 ? empPerSerLens.get(i + 1) : null;
                // After a record's end, its total replaces addCount unless a later record had
                // already joined before the date, in which case that record's branch supplies the
                // carry.
                if (nextEmpPerSerLen == null || date.compareTo(nextEmpPerSerLen.getDate(JOINCOMDATE)) <= 0) {
                    //没有下一段任职经历，或下一段的入司日期不早于查询日期
                    addCount = currentEmpPerSerLen.getBigDecimal("comsercount");
                }
            }
        }
        // Floored active years plus the carried totals and adjustments.
        return comSerCount.add(addCount);
    }

    /**
     * 连续司龄区间累计判断
     *
     * @param firstDate    最开始日期
     * @param startDate    起始日
     * @param endDate      结束日
     * @param minSerLen
     * @param maxSerLen
     * @param precision
     * @param addAge       要累加的额外工龄
     * @return
     */
    private Map<String, Double> continuousComWorkAgeHandle(Date firstDate, Date startDate, Date endDate, BigDecimal minSerLen, BigDecimal maxSerLen, BigDecimal precision, BigDecimal addAge) {
        // start and end are whole precision steps at the two range ends; equal counts mean one
        // value for the whole range.
        Map<String, Double> serlenMap = new LinkedHashMap<>();
        BigDecimal start = minSerLen.divide(precision, 0, RoundingMode.DOWN);
        BigDecimal end = maxSerLen.divide(precision, 0, RoundingMode.DOWN);
        if (start.compareTo(end) == 0) {
            // Example: 3.2 and 3.4 years at precision 0.5 both give 6 steps, so the range gets 6 ×
            // 0.5 + addAge = 3.0 + addAge.
            BigDecimal len = start.multiply(precision).add(addAge);
            setDateRangeInMap(startDate, endDate, serlenMap, len);
        } else {
            //差精度
            Date baseDate = new Date(firstDate.getTime());
            // Stepping starts at the record start itself, so a range that begins on that start has
            // no shorter leading segment.
            while (firstDate.getTime() < startDate.getTime()) {
                //如果精度对应的时间小于拆分开始日期，则期初日期加上精度，否则为开始日计算
                firstDate = HRPerserlenHelper.getAddMonthDate(baseDate, firstDate, precision);
            }
            diffPrecision(baseDate, startDate, endDate, precision, serlenMap, start, firstDate, addAge);
        }
        return serlenMap;
    }

    /**
     * 连续司龄区间累计判断
     *
     * @param startDate
     * @param endDate
     * @param minSerLen
     * @param maxSerLen
     * @param precision
     * @param empPerSerLens
     * @param curEmpPerSerLen
     * @return
     */
    private Map<String, Double> continuousComSerLenHandle(Date startDate, Date endDate, BigDecimal minSerLen, BigDecimal maxSerLen, BigDecimal precision,
                                                          List<DynamicObject> empPerSerLens, DynamicObject curEmpPerSerLen) {
        // Builds the stepped or single-value map for one record; every value includes addCount.
        Map<String, Double> serlenMap = new LinkedHashMap<>();

        BigDecimal addCount = BigDecimal.ZERO;
        // A null adjustment counts as zero.
        BigDecimal curAdjustcomtime = curEmpPerSerLen.getBigDecimal(ADJUSTCOMTIME);
        if (null == curAdjustcomtime) {
            curAdjustcomtime = BigDecimal.ZERO;
        }
        addCount = addCount.add(curAdjustcomtime);
        // The record's index in the join-date-sorted list finds its predecessor, whose total is
        // carried; the first record carries nothing.
        int indexOfCur = empPerSerLens.indexOf(curEmpPerSerLen);
        if ((indexOfCur - 1) >= 0) {
            DynamicObject empPerSerLen = empPerSerLens.get(indexOfCur - 1);
            BigDecimal comsercount = empPerSerLen.getBigDecimal(COMSERCOUNT);
            if (null == comsercount) {
                comsercount = BigDecimal.ZERO;
            }
            addCount = addCount.add(comsercount);
        }
        BigDecimal start = minSerLen.divide(precision, 0, RoundingMode.DOWN);
        BigDecimal end = maxSerLen.divide(precision, 0, RoundingMode.DOWN);
        // When the step counts match, the whole range gets start × precision plus the carried
        // amounts.
        if (start.compareTo(end) == 0) {
            BigDecimal len = start.multiply(precision).add(addCount);
            setDateRangeInMap(startDate, endDate, serlenMap, len);
        } else {
            //差精度
            Date firstDate = curEmpPerSerLen.getDate(JOINCOMDATE);
            // Steps from the join date until the first step date not before startDate; the anchor
            // stays the join date.
            while (firstDate.getTime() < startDate.getTime()) {
                //如果精度对应的时间小于拆分开始日期，则期初日期加上精度，否则为开始日计算
                firstDate = HRPerserlenHelper.getAddMonthDate(curEmpPerSerLen.getDate(JOINCOMDATE), firstDate, precision);
            }
            diffPrecision(curEmpPerSerLen.getDate(JOINCOMDATE), startDate, endDate, precision, serlenMap, start, firstDate, addCount);
        }
        return serlenMap;
    }

    /**
     * 连续社工龄区间累计判断
     *
     * @param joinWorkTime 参加工作时间
     * @param startDate    起始日
     * @param endDate      结束日
     * @param minSerLen
     * @param maxSerLen
     * @param precision
     * @param adjustTime   调整工龄
     * @return
     */
    private Map<String, Double> continuousSocialWorkSerLenHandle(Date joinWorkTime, Date startDate, Date endDate, BigDecimal minSerLen, BigDecimal maxSerLen, BigDecimal precision, BigDecimal adjustTime) {
        Map<String, Double> serlenMap = new LinkedHashMap<>();
        // Whole precision steps at startDate and endDate; a zero precision makes divide throw
        // ArithmeticException.
        BigDecimal start = minSerLen.divide(precision, 0, RoundingMode.DOWN);
        BigDecimal end = maxSerLen.divide(precision, 0, RoundingMode.DOWN);
        if (start.compareTo(end) == 0) {
            // Example: 4.3 and 4.4 years at precision 0.5 both give 8 steps, so the range gets 4.0
            // plus the adjustment.
            BigDecimal len = start.multiply(precision).add(adjustTime);
            setDateRangeInMap(startDate, endDate, serlenMap, len);
        } else {
            // The step counts differ, so the range is cut at step dates anchored on joinWorkTime.
            diffPrecision(joinWorkTime, startDate, endDate, precision, serlenMap, start, adjustTime);
        }
        return serlenMap;
    }

    /**
     * 根据条件拆分日期
     * 月：按月提取日期
     * 年：按周年提取日期
     *
     * @param joinWorkTime 参加工作时间或司龄起点时间
     * @param startDate    起始时间
     * @param endDate      截止时间
     * @param precision    精度
     * @param serlenMap
     * @param start
     * @param adjustTime   调整工龄
     */
    private void diffPrecision(Date joinWorkTime, Date startDate, Date endDate, BigDecimal precision, Map<String, Double> serlenMap, BigDecimal start, BigDecimal adjustTime) {
        //按精度推算第一个节点日期
        Date firstDate = HRPerserlenHelper.getAddMonthDate(joinWorkTime, joinWorkTime, precision);
        while (firstDate.getTime() < startDate.getTime()) {
            //如果精度对应的时间小于拆分开始日期，则期初日期加上精度，否则为开始日计算
            firstDate = HRPerserlenHelper.getAddMonthDate(joinWorkTime, firstDate, precision);
        }
        // The adjustment is passed through as the amount added to every segment.
        diffPrecision(joinWorkTime, startDate, endDate, precision, serlenMap, start, firstDate, adjustTime);
    }

    /**
     * 按精度拆分区间
     *
     * @param baseDate
     * @param startDate
     * @param endDate
     * @param precision
     * @param serlenMap
     * @param start
     * @param firstDate
     */
    private void diffPrecision(Date baseDate, Date startDate, Date endDate, BigDecimal precision, Map<String, Double> serlenMap, BigDecimal start, Date firstDate) {
        if (!firstDate.equals(startDate)) {
            //不等于说明拆分出第一段
            setDateRangeInMap(startDate, HRDateTimeUtils.addDay(firstDate, -1L), serlenMap, start.multiply(precision));
        }
        Date endDate1 = firstDate;
        int i = 0;
        while (true) {
            Date sDate = endDate1;
            endDate1 = HRPerserlenHelper.getAddMonthDate(baseDate, endDate1, precision);

            BigDecimal len;
            if (!firstDate.equals(startDate)) {
                len = start.add(new BigDecimal(i + 1)).multiply(precision);
            } else {
                len = start.add(new BigDecimal(i)).multiply(precision);
            }
            if (endDate1.compareTo(endDate) >= 0) {
                setDateRangeInMap(sDate, endDate, serlenMap, len);
                break;
            }
            setDateRangeInMap(sDate, HRDateTimeUtils.addDay(endDate1, -1L), serlenMap, len);
            i++;
        }
    }

    /**
     * 按精度拆分区间并累加额外年限
     *
     * @param baseDate
     * @param startDate
     * @param endDate
     * @param precision
     * @param serlenMap
     * @param start
     * @param firstDate
     * @param addCount
     */
    private void diffPrecision(Date baseDate, Date startDate, Date endDate, BigDecimal precision, Map<String, Double> serlenMap, BigDecimal start, Date firstDate, BigDecimal addCount) {
        //不等于说明拆分出第一段
        if (firstDate.compareTo(startDate) != 0) {
            // The leading partial segment keeps the step count reached at startDate.
            setDateRangeInMap(startDate, HRDateTimeUtils.addDay(firstDate, -1L), serlenMap, start.multiply(precision).add(addCount));
        }
        Date endDate1 = firstDate;
        int i = 0;
        while (true) {
            Date sDate = endDate1;
            endDate1 = HRPerserlenHelper.getAddMonthDate(baseDate, endDate1, precision);

            BigDecimal len;
            // With a leading segment, the first full segment is already one step higher.
            if (firstDate.compareTo(startDate) != 0) {
                len = start.add(new BigDecimal(i + 1)).multiply(precision);
            } else {
                len = start.add(new BigDecimal(i)).multiply(precision);
            }

            // The loop stops only once the next step date passes endDate. A step date equal to
            // endDate therefore closes the previous segment the day before and gives endDate its
            // own one-day range with the next value.
            if (endDate1.compareTo(endDate) > 0) {
                setDateRangeInMap(sDate, endDate, serlenMap, len.add(addCount));
                break;
            }
            setDateRangeInMap(sDate, HRDateTimeUtils.addDay(endDate1, -1L), serlenMap, len.add(addCount));
            i++;
        }
    }

    /**
     * 将日期区间及对应年限放入map，key格式为 起始日~结束日
     *
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @param serlenMap 区间年限map
     * @param len       长度
     */
    private void setDateRangeInMap(Date startDate, Date endDate, Map<String, Double> serlenMap, BigDecimal len) {
        // Ranges with start after end are skipped; callers rely on this when a boundary
        // computation yields an empty range.
        if (startDate.compareTo(endDate) > 0) {
            return;
        }

        String startDateStr = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
        String endDateStr = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
        // The key format carries the "~" that mergeSameSerLenHandle splits on. Putting an existing
        // key into a LinkedHashMap keeps its place and replaces its value.
        serlenMap.put(startDateStr + "~" + endDateStr, len.doubleValue());
    }
}
