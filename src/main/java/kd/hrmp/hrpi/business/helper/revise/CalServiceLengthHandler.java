package kd.hrmp.hrpi.business.helper.revise;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * 连续计算工龄
 * <p>
 * Works out the service length of labour-relation records (hrpi_empentrel) under the continuous
 * scheme (serviceagescheme "2"): the record's own length plus the lengths of the earlier records
 * of the same natural employee (the employees sharing its hrpi_employee.mid), newest first, up to
 * and including the first earlier record that is not itself under the continuous scheme. This is
 * the rule the labour-relation save applies when it stores servicelength.
 * <p>
 * A record's own length runs from its start date to its end date once the labour relation has
 * ended (status period {@link HRPIValueConstants#LABRELSTATUSPRD_END}), and to now otherwise.
 * Earlier records count from their start date to their end date. Lengths are in years.
 */
public class CalServiceLengthHandler {

    private static final Log LOGGER = LogFactory.getLog(CalServiceLengthHandler.class);

    private static final String CONTINUOUS_SCHEME = "2";

    private static final String FLAG_YES = "1";

    private CalServiceLengthHandler() {
    }

    /**
     * Works out the continuous service length of each record.
     *
     * @param empentrelDys        labour-relation records (hrpi_empentrel) with employee, startdate,
     *                            enddate, adjustlength and, where known, boid, serviceagescheme
     *                            and labrelstatusprd
     * @param includeOwnAdjust    "1" adds each record's own adjustment (adjustlength); "0" leaves it
     *                            out, for a caller that adds it itself
     * @param includeFormerAdjust "1" adds the adjustments of the earlier records counted in; "0"
     *                            counts their natural length only
     * @return the service length by the employee's mid (hrpi_employee.mid, the id shared by the
     * employee records of one natural employee); when two records share a mid the later one in
     * the list wins. Records without a start date are left out.
     */
    public static Map<Long, BigDecimal> calcEmpentrelContinuation(List<DynamicObject> empentrelDys,
                                                                  String includeOwnAdjust,
                                                                  String includeFormerAdjust) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        if (empentrelDys == null || empentrelDys.isEmpty()) {
            return result;
        }
        boolean ownAdjust = FLAG_YES.equals(includeOwnAdjust);
        boolean formerAdjust = FLAG_YES.equals(includeFormerAdjust);

        Set<Long> employeeIds = empentrelDys.stream().map(dy -> getRefId(dy, "employee"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        // 员工 -> mid，以及同一mid下的全部员工
        Map<Long, Long> employeeMidMap = queryEmployeeMids(employeeIds);
        Map<Long, Set<Long>> midEmployeesMap = queryEmployeesOfMids(new HashSet<>(employeeMidMap.values()));
        Set<Long> allEmployeeIds = new HashSet<>(employeeIds);
        midEmployeesMap.values().forEach(allEmployeeIds::addAll);
        // 同一自然员工的劳动关系记录
        Map<Long, List<DynamicObject>> employeeEmpentrelMap = queryEmpentrels(allEmployeeIds);

        for (DynamicObject dy : empentrelDys) {
            Date startDate = dy.getDate("startdate");
            if (startDate == null) {
                continue;
            }
            long employeeId = getRefId(dy, "employee");
            long mid = employeeMidMap.getOrDefault(employeeId, 0L);

            BigDecimal serviceLength = DateUtil.calcYearsDiff(getOwnEndDate(dy), startDate);
            if (ownAdjust) {
                serviceLength = serviceLength.add(nullToZero(dy.getBigDecimal("adjustlength")));
            }
            if (CONTINUOUS_SCHEME.equals(getText(dy, "serviceagescheme"))) {
                // Without a mid, only the records of the record's own employee are its history.
                Set<Long> historyEmployeeIds = mid != 0L
                        ? midEmployeesMap.getOrDefault(mid, new HashSet<>(Arrays.asList(employeeId)))
                        : new HashSet<>(Arrays.asList(employeeId));
                historyEmployeeIds.add(employeeId);
                List<DynamicObject> earlierDys = getEarlierRecords(dy, startDate, historyEmployeeIds, employeeEmpentrelMap);
                serviceLength = serviceLength.add(sumEarlierLengths(earlierDys, formerAdjust));
            }
            result.put(mid, serviceLength);
        }
        LOGGER.info("CalServiceLengthHandler#calcEmpentrelContinuation result:{}", result);
        return result;
    }

    /**
     * The stored records of the employees that start on or before the record's start, other than
     * the record itself (any version of it), newest first.
     */
    private static List<DynamicObject> getEarlierRecords(DynamicObject dy, Date startDate, Set<Long> employeeIds,
                                                         Map<Long, List<DynamicObject>> employeeEmpentrelMap) {
        long ownBoId = getBoId(dy);
        List<DynamicObject> earlierDys = new ArrayList<>(8);
        for (Long employeeId : employeeIds) {
            for (DynamicObject stored : employeeEmpentrelMap.getOrDefault(employeeId, new ArrayList<>(0))) {
                Date storedStart = stored.getDate("startdate");
                if (storedStart == null || storedStart.after(startDate) || getBoId(stored) == ownBoId) {
                    continue;
                }
                earlierDys.add(stored);
            }
        }
        earlierDys.sort(Comparator.comparing((DynamicObject stored) -> stored.getDate("startdate")).reversed());
        return earlierDys;
    }

    /**
     * Adds the earlier records newest first; the first one not under the continuous scheme is
     * still added but ends the chain. A record missing its end date adds nothing and does not
     * end it.
     */
    private static BigDecimal sumEarlierLengths(List<DynamicObject> earlierDys, boolean formerAdjust) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject earlier : earlierDys) {
            Date earlierEnd = earlier.getDate("enddate");
            if (earlierEnd == null) {
                continue;
            }
            total = total.add(DateUtil.calcYearsDiff(earlierEnd, earlier.getDate("startdate")));
            if (formerAdjust) {
                total = total.add(nullToZero(earlier.getBigDecimal("adjustlength")));
            }
            if (!CONTINUOUS_SCHEME.equals(earlier.getString("serviceagescheme"))) {
                break;
            }
        }
        return total;
    }

    /**
     * The end of the record's own span: its end date once the labour relation has ended, now
     * otherwise (or when an ended record has no end date).
     */
    private static Date getOwnEndDate(DynamicObject dy) {
        long statusPeriodId = getRefId(dy, "labrelstatusprd");
        Date endDate = dy.getDate("enddate");
        if (HRPIValueConstants.LABRELSTATUSPRD_END.equals(statusPeriodId) && endDate != null) {
            return endDate;
        }
        return new Date();
    }

    /**
     * The mid of each employee.
     */
    private static Map<Long, Long> queryEmployeeMids(Set<Long> employeeIds) {
        Map<Long, Long> employeeMidMap = new HashMap<>(employeeIds.size());
        if (employeeIds.isEmpty()) {
            return employeeMidMap;
        }
        DynamicObject[] employees = HRPIEmployeeRepository.employeeServiceHelper.queryOriginalArray("id,mid",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        for (DynamicObject employee : employees) {
            employeeMidMap.putIfAbsent(employee.getLong("id"), employee.getLong("mid"));
        }
        return employeeMidMap;
    }

    /**
     * The current, valid employee records of each mid.
     */
    private static Map<Long, Set<Long>> queryEmployeesOfMids(Set<Long> mids) {
        mids.remove(0L);
        Map<Long, Set<Long>> midEmployeesMap = new HashMap<>(mids.size());
        if (mids.isEmpty()) {
            return midEmployeesMap;
        }
        DynamicObject[] employees = HRPIEmployeeRepository.employeeServiceHelper.queryOriginalArray("id,mid",
                new QFilter[]{new QFilter("mid", "in", mids), QFilterUtil.getCurrentQf(),
                        QFilterUtil.getDataStatusFilter()});
        for (DynamicObject employee : employees) {
            midEmployeesMap.computeIfAbsent(employee.getLong("mid"), key -> new HashSet<>()).add(employee.getLong("id"));
        }
        return midEmployeesMap;
    }

    /**
     * The current versions of the labour-relation records of the employees, by employee id.
     */
    private static Map<Long, List<DynamicObject>> queryEmpentrels(Set<Long> employeeIds) {
        if (employeeIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] empentrels = HRPIEmployeeRepository.empentrelServiceHelper.queryOriginalArray(
                "id,boid,employee.id,startdate,enddate,adjustlength,serviceagescheme",
                new QFilter[]{new QFilter("employee", "in", employeeIds), QFilterUtil.getCurrentQf()});
        return Arrays.stream(empentrels).collect(Collectors.groupingBy(empentrel -> empentrel.getLong("employee.id")));
    }

    /**
     * The business id of a record: its boid, or its id when it has none.
     */
    private static long getBoId(DynamicObject dy) {
        long boId = dy.containsProperty("boid") ? dy.getLong("boid") : 0L;
        return boId != 0L ? boId : dy.getLong("id");
    }

    /**
     * The id a reference of the record holds, or 0 when the record doesn't carry the reference.
     */
    private static long getRefId(DynamicObject dy, String name) {
        if (dy.containsProperty(name) || dy.containsProperty(name + "_id") || dy.containsProperty(name + ".id")) {
            return HRPIDynamicObjectUtil.getBasicDataValue(dy, name);
        }
        return 0L;
    }

    private static String getText(DynamicObject dy, String name) {
        return dy.containsProperty(name) ? dy.getString(name) : null;
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
