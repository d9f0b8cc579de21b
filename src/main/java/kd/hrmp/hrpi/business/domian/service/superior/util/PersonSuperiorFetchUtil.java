/*
 * Static helpers for looking up a person's direct superior. They normalise the query date, turn a
 * query type into an ".id" key, build one request map per organisation for a batch department-head
 * lookup, and reshape the department-head rows that come back into superior rows under the same
 * keys. The methods share no state and can be called in any order.
 */
package kd.hrmp.hrpi.business.domian.service.superior.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @desc: 查询人员上级相关工具类
 */
public class PersonSuperiorFetchUtil {

    private static final String QUERYKEY_SUFFIX = ".id";

    /**
     * 获取查询日期
     */
    public static Date handleQueryDate(Date queryDate) {
        // A null date falls back to HRDateTimeUtils.getNowDate() and any other date goes through
        // truncateDate, so callers get a non-null value either way.
        return queryDate != null ? HRDateTimeUtils.truncateDate(queryDate) : HRDateTimeUtils.getNowDate();
    }

    /**
     * 组织查询key
     */
    public static String getQueryKey(String queryType) {
        // For example "adminorg" becomes "adminorg.id", and a null type gives "null.id".
        return queryType + QUERYKEY_SUFFIX;
    }

    /**
     * 将部门负责人结果转换为直属上级结构
     */
    public static Map<Long, List<Map<String, Object>>> translateDepChargeToSuperior(Map<Long, List<Map<String, Object>>> depChargeMap) {
        Map<Long, List<Map<String, Object>>> superior = new HashMap<>(depChargeMap.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entry : depChargeMap.entrySet()) {
            List<Map<String, Object>> values = entry.getValue();
            // Keys whose list is null or empty are left out of the result rather than mapped to an
            // empty list, so callers must treat a missing key as no superior.
            if (values != null && !values.isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                for (Map<String, Object> value : values) {
                    //保存根据部门负责人查询到的人员id以及该界面上级id
                    Map<String, Object> infoMap = new HashMap<>(16);
                    infoMap.put("superior.number", value.get("number"));
                    infoMap.put("superior.name", value.get("name"));
                    infoMap.put("superior.headsculpture", value.get("headsculpture"));

                    //上级的管理组织id
                    infoMap.put("superioradminorg.id", value.get("adminorg"));
                    infoMap.put("superioradminorg.name", value.get("adminorg.name"));
                    infoMap.put("superioradminorg.number", value.get("adminorg.number"));

                    infoMap.put("person.id", value.get("person"));
                    infoMap.put("depemp.id", value.get("depemp"));
                    infoMap.put("employee.id", value.get("employee.id"));

                    list.add(infoMap);
                }
                superior.put(entry.getKey(), list);
            }
        }
        return superior;
    }

    /**
     * 获取批量部门负责人的查询的参数
     *
     * @param orgIds    管理组织id
     * @param queryDate 查询时间
     * @return 参数
     */
    public static List<Map<String, Object>> getDepChargeReqParam(Collection<Long> orgIds, Date queryDate) {
        List<Map<String, Object>> queryParams = new ArrayList<>(orgIds.size());
        //获取部门负责人
        for (Long orgId : orgIds) {
            // Every map gets the same date. Duplicate ids in orgIds produce duplicate requests,
            // and an empty collection yields an empty list.
            Map<String, Object> param = new HashMap<>(2);
            param.put("date", queryDate);
            param.put("orgid", orgId);
            queryParams.add(param);
        }
        return queryParams;
    }
}
