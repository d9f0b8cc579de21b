/*
 * Builds reusable QFilter query conditions for personnel records. Some are fixed flag filters on
 * version, data, business and init status and on the latest-record marker; others are date-range
 * filters, and two take their id lists from cached base data. Every method is static and returns a
 * new QFilter, so callers can chain and/or onto the result without affecting other callers.
 * getTimeFilter(Map) unpacks request parameters and hands them to the three-argument overload,
 * which picks a date condition by query mode.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QFilterUtil {

    private static final Log LOG = LogFactory.getLog(QFilterUtil.class);


    /**
     * 当前版本 == 1
     */
    public static QFilter getCurrentQf() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "=", "1");
    }

    public static QFilter getStatusFilters() {
        return new QFilter("businessstatus", "=", "1");
    }

    public static QFilter getInitStatusFinish() {
        return new QFilter("initstatus", "=", "2");
    }

    /**
     * 按任职关系类型分类获取已启用、已审核的任职关系类型，并组装查询条件
     */
    public static QFilter getLaborreltypeByClsList(String selectProperty, List<Long> labreltypeclsList) {
        // Only types whose class is in the list and that pass both the enable = "1" and status =
        // "C" conditions contribute ids. For example, classes [10, 20] that match types 101 and
        // 102 yield selectProperty in {101, 102}.
        Set<Long> laborreltype = new HashSet<>();
        QFilter qFilter = new QFilter("laborreltypecls", "in", labreltypeclsList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborreltype", "id", new QFilter[]{qFilter, enableFilter, statusFilter});
        // When nothing matches, the set stays empty and the returned filter is an "in" over an
        // empty set rather than null.
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> laborreltype.add(labrel.getLong("id")));
        }
        return new QFilter(selectProperty, "in", laborreltype);
    }

    /**
     * 按任职状态分类获取已启用、已审核的任职状态，并组装查询条件
     */
    public static QFilter getLaborrelstatusByClsList(String selectProperty, List<Long> labrelstatusclsList) {
        // Works the same way as getLaborreltypeByClsList, but reads hbss_laborrelstatus and
        // filters on labrelstatuscls.
        Set<Long> labrelstatus = new HashSet<>();
        QFilter qFilter = new QFilter("labrelstatuscls", "in", labrelstatusclsList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id", new QFilter[]{qFilter, enableFilter, statusFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> labrelstatus.add(labrel.getLong("id")));
        }
        return new QFilter(selectProperty, "in", labrelstatus);
    }

    /**
     * 当前版本 == 0
     */
    public static QFilter getHisVersionQf() {
        return new QFilter("iscurrentversion", "=", "0");
    }

    public static QFilter getHisDataStatusQf() {
        return new QFilter("datastatus", "in", Arrays.asList("1", "2", "3"));
    }

    public static QFilter getTimeFilter(Map<String, Object> requestParams) {
        // Reads qTimeModel as a String, so a value of any other type fails the cast. dateOne
        // becomes dateStart and dateTwo becomes dateEnd.
        return getTimeFilter((String) requestParams.get("qTimeModel"), DateUtil.getDate(requestParams.get("dateOne")), DateUtil.getDate(requestParams.get("dateTwo")));
    }

    public static QFilter getTimeFilter(final String queryModel, Date dateStart, Date dateEnd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date sysEndDate = null;
        try {
            // The parsed value is the bound that separates open records (enddate at or past it)
            // from closed ones. If parsing failed, sysEndDate would stay null and be used as is.
            sysEndDate = format.parse("2999-12-30");
        } catch (ParseException e) {
            LOG.error("formatDate occur exception : ", e);
        }
        QFilter filter;
        /**
         * qTimeModel == -1
         * ([开始日期] <= dateStart && [结束日期] >= 系统结束日期)
         * || ([结束日期] <= dateStart && [结束日期] < 系统结束日期)
         */
        if ("-1".equals(queryModel)) {
            filter = new QFilter("startdate", "<=", dateStart)
                    .and(new QFilter("enddate", ">=", sysEndDate))
                    .or(new QFilter("enddate", "<=", dateStart)
                            .and(new QFilter("enddate", "<", sysEndDate)));
        } else if ("0".equals(queryModel)) {
            // Without dateEnd, the records matched are those whose start/end span covers
            // dateStart, both ends inclusive.
            if (null == dateEnd) {
                filter = new QFilter("startdate", "<=", dateStart)
                        .and(new QFilter("enddate", ">=", dateStart));
                /**
                 * 结束日期 为空
                 */
            } else {
                /**
                 * 结束日期 不为空
                 */
                filter = new QFilter("enddate", ">=", sysEndDate)
                        .and(new QFilter("startdate", ">=", dateStart))
                        .and(new QFilter("startdate", "<=", dateEnd))
                        .or(new QFilter("enddate", "<", sysEndDate)
                                        .and(new QFilter("startdate", ">=", dateStart))
                                        .and(new QFilter("enddate", "<=", dateEnd))
                        );
            }
        } else if ("1".equals(queryModel)) {
            // Mode "1" matches records starting on or after a single date: dateEnd when it is
            // given, otherwise dateStart.
            if (null == dateEnd) {
                filter = new QFilter("startdate", ">=", dateStart);
            } else {
                filter = new QFilter("startdate", ">=", dateEnd);
            }
        } else {
            // Any other mode, including null, is rejected, because "x".equals(null) is false for
            // every branch.
            throw new IllegalArgumentException(String.format("error data input , check  queryModel:%1$s, dateStart:%2$s, dateEnd:%3$s ", queryModel, dateStart, dateEnd));
        }
        return filter;
    }

    public static QFilter getCurrentAndHisEffectFilter() {
        // All three conditions are joined with and: current version, datastatus "1" and initstatus
        // "2".
        return getCurrentQf().and(getDataStatusFilter()).and(getInitStatusFinish());
    }

    public static QFilter notLatestRecord() {
        // The value is the char '0', not the string "0" used by the other flag filters.
        // isNotLatestRecord builds the same condition.
        return new QFilter("islatestrecord", "=", '0');
    }

    public static QFilter isLatestRecord() {
        return new QFilter("islatestrecord", "=", '1');
    }

    public static QFilter isNotLatestRecord() {
        return new QFilter("islatestrecord", "=", '0');
    }

    public static QFilter empLatestRecord() {
        return new QFilter("employee.islatestrecord", "=", '1');
    }

    public static QFilter getContainFilter(Date date) {
        // The range is half-open: a record whose startdate equals date matches, but one whose
        // sysenddate equals date does not.
        return new QFilter("startdate", "<=", date)
                .and(new QFilter("sysenddate", ">", date));
    }

    public static QFilter alwaysEqualsFilter(){
        // The field operand is the literal "1" compared with the integer 1, so the condition does
        // not depend on any entity field.
        QFilter alwaysEqualsFilter = new QFilter("1","=",1);
        return alwaysEqualsFilter;
    }

    public static QFilter getEnable() {
        return new QFilter("enable", "=", "1");
    }

}
