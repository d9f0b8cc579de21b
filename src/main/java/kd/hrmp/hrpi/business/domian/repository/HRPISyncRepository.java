/*
 * Reads person-related HR records for synchronization and returns them either as maps of field
 * values or as raw dynamic objects. Callers give an entity name plus a record id, a
 * business-object id or an id from a related master record, and getFilter turns these into one
 * query filter; getRelationQf looks up the entity's classify setting to learn which reference
 * field to match. The range and intersect queries check their dates, strip the time, and hand a
 * list of date filters to listDataInfo, which adds the person or employee filters and the version
 * filters. Every field list is checked against the entity metadata by getQueryFiled before any
 * query runs.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

public class HRPISyncRepository {

    private static final Log LOGGER = LogFactory.getLog(HRPISyncRepository.class);

    /**
     * The four master entities; getFilter never adds a relation condition for them, because they
     * are the targets that relation ids point at rather than records attached to one.
     */
    private static final Set<String> MODELE_NTITY = new HashSet<>();

    static {
        MODELE_NTITY.add("hrpi_person");
        MODELE_NTITY.add("hrpi_employee");
        MODELE_NTITY.add("hrpi_cmpemp");
        MODELE_NTITY.add("hrpi_depemp");
    }

    /**
     * Loads whole objects, not a chosen field list, and turns every property into the maps. When
     * getFilter returns null, no query runs and the result is an empty list.
     */
    public static List<Map<String, Object>> getSyncInfo(String entityName, Long id, Long boId, Long relationId) {
        DynamicObject[] queryList = new DynamicObject[0];
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = getFilter(entityName, id, boId, relationId);
        if (null != qFilter) {
            queryList = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        }
        return DynamicTransformUtil.dynamicAllPropListToMap(Arrays.asList(queryList));
    }

    public static List<Map<String, Object>> getSyncInfo(String selectFileds, String entityName, Long id, Long boId, Long relationId) {
        return getSyncInfo(selectFileds, null, entityName, id, boId, relationId);
    }

    /**
     * The custom filter goes in as a second array entry next to the id filter, so both must hold.
     * A failed query, for example a bad field path inside the custom filter, is logged and
     * rethrown as a business exception. If no id argument is positive, the custom filter is not
     * applied at all and the list is empty.
     */
    public static List<Map<String, Object>> getSyncInfo(String selectFields, QFilter custFilter, String entityName, Long id, Long boId, Long relationId) {
        String select = getQueryFiled(selectFields, entityName);
        if (HRStringUtils.isEmpty(select)) {
            LOGGER.info("getSyncInfo {} {} {} {} {} {}", selectFields, custFilter, entityName, id, boId, relationId);
            throw new KDBizException(ResManager.loadKDString("属性不存在，请检查。", "HRPISyncRepository_6", "hrmp-hrpi-business", new Object[0]));
        }
        DynamicObject[] queryDys = new DynamicObject[0];
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = getFilter(entityName, id, boId, relationId);
        if (null != qFilter) {
            QFilter[] qfilters = null == custFilter ? new QFilter[]{qFilter} : new QFilter[]{qFilter, custFilter};
            try {
                queryDys = serviceHelper.query(select, qfilters);
            } catch (Exception ex) {
                LOGGER.error("getSyncInfo {} {} {} {} {} {} error:{}", selectFields, custFilter, entityName, id, boId, relationId, ex);
                throw new KDBizException(ResManager.loadKDString("自定义条件不正确，请检查。", "HRPISyncRepository_7", "hrmp-hrpi-business", new Object[0]));
            }
        }
        List<Map<String, Object>> resultList = DynamicTransformUtil.dynamicListToMap(Arrays.asList(queryDys));
        return resultList;
    }

    /**
     * Unlike the id-based overloads, this one builds no id condition. It always adds the
     * current-version and data-status filters to the custom filter.
     */
    public static DynamicObject[] getSyncInfo(String selectFields, QFilter custFilter, String entityName) {
        String select = getQueryFiled(selectFields, entityName);
        if (HRStringUtils.isEmpty(select)) {
            LOGGER.info("getSyncInfo {} {} {}", selectFields, custFilter, entityName);
            throw new KDBizException(ResManager.loadKDString("属性不存在，请检查。", "HRPISyncRepository_6", "hrmp-hrpi-business", new Object[0]));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // The field list is checked first, so an unknown field still throws even when the filter
        // is null. A null filter gives null, not an empty array.
        if (custFilter == null) {
            return null;
        }
        QFilter[] qFilters = {custFilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()};
        return serviceHelper.query(select, qFilters);
    }

    /**
     * Returns the comma-joined field list when every name exists on the entity. It returns null
     * when the input is empty, when the entity has no metadata, or when any single name is
     * unknown, so one bad field rejects the whole request.
     */
    private static String getQueryFiled(String selectProperties, String entityName) {
        String select = null;
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        if (!HRStringUtils.isEmpty(selectProperties) && null != dataEntityType) {
            String[] properties = selectProperties.split(",");
            // The set drops duplicate names, so "a,b,a" queries a and b once, but the joined order
            // may differ from the input. Pieces are not trimmed, so each one is looked up exactly
            // as written between the commas.
            Set<String> selectSet = new HashSet<>(properties.length);
            selectSet.addAll(Arrays.asList(properties));
            for (String filed : selectSet) {
                if (null == dataEntityType.findProperty(filed)) {
                    return null;
                }
            }
            select = String.join(",", selectSet);
        }
        return select;
    }

    /**
     * A positive id wins outright, and the other arguments are ignored. Otherwise a positive boId
     * and a positive relationId are combined with AND. Null, zero and negative values count as
     * absent. Example: id=0, boId=5, relationId=7 on an entity whose classify is "perattached"
     * gives boid = 5 AND person.id = 7.
     */
    private static QFilter getFilter(String entityName, Long id, Long boId, Long relationId) {
        QFilter qFilter = null;
        if (null != id && id > 0) {
            return new QFilter("id", "=", id);
        }
        if (null != boId && boId > 0) {
            qFilter = new QFilter("boid", "=", boId);
        }
        if (null != relationId && relationId > 0 && !MODELE_NTITY.contains(entityName)) {
            QFilter relationQf = getRelationQf(entityName, relationId);
            qFilter = qFilter == null ? relationQf : qFilter.and(relationQf);
        }
        return qFilter;
    }


    /**
     * Throws when the entity has no row in hrpi_personentityconf. Each known classify value picks
     * the reference field that points at the parent record. Any other classify value leaves the
     * result null.
     */
    private static QFilter getRelationQf(String entityName, Long relationId) {
        QFilter qf = null;
        QFilter entityFilter = new QFilter("entity", "=", entityName);
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hrpi_personentityconf", "classify", new QFilter[]{entityFilter});
        if (CollectionUtils.isEmpty(entityCfMap)) {
            throw new KDBizException(ResManager.loadKDString("请传入正确的实体编码。", "HRPISyncRepository_1", "hrmp-hrpi-business", new Object[0]));
        }
        // Only the first cached row is used, even if several rows match the entity name.
        DynamicObject entityDy = entityCfMap.values().stream().findFirst().orElse(null);
        if (null != entityDy) {
            String classify = entityDy.getString("classify");
            switch (classify) {
                case "perattached":
                    qf = new QFilter("person.id", "=", relationId);
                    break;
                case "empattached":
                    qf = new QFilter("employee.id", "=", relationId);
                    break;
                case "cmpempattached":
                    qf = new QFilter("cmpemp.id", "=", relationId);
                    break;
                case "depempattached":
                    qf = new QFilter("depemp.id", "=", relationId);
                    break;
                default:
                    break;
            }
        }
        return qf;
    }

    /**
     * 范围查询：{@code gteDate <=（startdate || bsed）< ltDate}
     * <p>注意：起始日期、截至日期会去掉时分秒后再比较</p>
     *
     * @param entityName     实体名称
     * @param selectFields   查询的字段
     * @param personIdList   自然人ID，值为null、空list则不拼该过滤条件
     * @param employeeIdList 人员ID，值为null、空list则不拼该过滤条件；与自然人ID不能同时为空
     * @param paramMap       未使用
     * @param queryType      范围查询类型：1.表示查询startdate字段；其他值表示查询bsed字段
     * @param gteDate        起始日期，值为null会报错
     * @param ltDate         截至日期，值为null则不拼截至日期过滤条件
     * @return 查询结果
     */
    public static DynamicObject[] listRangeInfo(String entityName, String selectFields, Date gteDate, Date ltDate, List<Long> personIdList, List<Long> employeeIdList, Map<String, Object> paramMap, String queryType) {
        if (gteDate == null) {
            throw new KDBizException(ResManager.loadKDString("请传入起始日期。", "HRPISyncRepository_2", "hrmp-hrpi-business", new Object[0]));
        }
        // The order check runs on the original values, before the time is removed, so two times on
        // the same day in the right order pass.
        if (ltDate != null && gteDate.compareTo(ltDate) > 0) {
            throw new KDBizException(ResManager.loadKDString("起始日期必须早于截止日期。", "HRPISyncRepository_3", "hrmp-hrpi-business", new Object[0]));
        }
        gteDate = DateUtil.dateWithoutTime(gteDate);
        List<QFilter> qFilterList = new ArrayList<>();
        // Half-open range: the start day is included and the end day is excluded. With queryType
        // "1" the field is startdate; with any other value it is bsed. A null ltDate leaves the
        // range open-ended.
        qFilterList.add(new QFilter(HRStringUtils.equals("1", queryType) ? "startdate" : "bsed", ">=", gteDate));
        if (ltDate != null) {
            ltDate = DateUtil.dateWithoutTime(ltDate);
            qFilterList.add(new QFilter(HRStringUtils.equals("1", queryType) ? "startdate" : "bsed", "<", ltDate));
        }
        return listDataInfo(entityName, selectFields, qFilterList, personIdList, employeeIdList, paramMap, queryType);
    }

    /**
     * 区间查询：数据生效日期～失效日期区间，与开始日期～截至日期区间有交集的，即：满足条件 enddate >= gteDate && startdate <= lteDate 或 bsled >= gteDate && bsed <= lteDate
     * <p>注意：起始日期、截至日期会去掉时分秒后再比较</p>
     *
     * @param entityName     实体名称
     * @param selectFields   查询的字段
     * @param gteDate        起始日期，值为null，会报错
     * @param lteDate        截至日期，值为null，会报错
     * @param personIdList   自然人ID，值为null、空list则不拼该过滤条件
     * @param employeeIdList 人员ID，值为null、空list则不拼该过滤条件；与自然人ID不能同时为空
     * @param paramMap       未使用
     * @param queryType      范围查询类型：1.表示查询startdate/enddate字段；其他值表示查询bsed/bsled字段
     * @return 查询结果
     */
    public static DynamicObject[] listIntersectInfo(String entityName, String selectFields, Date gteDate, Date lteDate, List<Long> personIdList, List<Long> employeeIdList, Map<String, Object> paramMap, String queryType) {
        if (gteDate == null) {
            throw new KDBizException(ResManager.loadKDString("请传入起始日期。", "HRPISyncRepository_2", "hrmp-hrpi-business", new Object[0]));
        }
        if (lteDate == null) {
            throw new KDBizException(ResManager.loadKDString("请传入截止日期。", "HRPISyncRepository_5", "hrmp-hrpi-business", new Object[0]));
        }
        // The check allows gteDate equal to lteDate, so a single-day window works.
        if (gteDate.compareTo(lteDate) > 0) {
            throw new KDBizException(ResManager.loadKDString("起始日期必须早于截止日期。", "HRPISyncRepository_3", "hrmp-hrpi-business", new Object[0]));
        }
        gteDate = DateUtil.dateWithoutTime(gteDate);
        lteDate = DateUtil.dateWithoutTime(lteDate);
        List<QFilter> qFilterList = new ArrayList<>();
        // This is the overlap test for closed intervals. A record overlaps the window when it ends
        // on or after the window start and begins on or before the window end. For example, a
        // record that ends on the window's first day still matches.
        qFilterList.add(new QFilter(HRStringUtils.equals("1", queryType) ? "enddate" : "bsled", ">=", gteDate));
        qFilterList.add(new QFilter(HRStringUtils.equals("1", queryType) ? "startdate" : "bsed", "<=", lteDate));
        return listDataInfo(entityName, selectFields, qFilterList, personIdList, employeeIdList, paramMap, queryType);
    }

    /**
     * The validation order is field list, then entity configuration, then id lists. Each failure
     * throws before any query runs. The caller's qFilterList is changed in place by the additions
     * below.
     */
    private static DynamicObject[] listDataInfo(String entityName, String selectFields, List<QFilter> qFilterList, List<Long> personIdList, List<Long> employeeIdList, Map<String, Object> paramMap, String queryType) {
        String select = getQueryFiled(selectFields, entityName);
        if (HRStringUtils.isEmpty(select)) {
            LOGGER.info("listDataInfo {} {} {} {} {}", entityName, select, personIdList, employeeIdList, queryType);
            throw new KDBizException(ResManager.loadKDString("属性不存在，请检查。", "HRPISyncRepository_6", "hrmp-hrpi-business", new Object[0]));
        }
        QFilter entityFilter = new QFilter("entity", "=", entityName);
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hrpi_personentityconf", "classify", new QFilter[]{entityFilter});
        if (CollectionUtils.isEmpty(entityCfMap)) {
            throw new KDBizException(ResManager.loadKDString("请传入正确的实体编码。", "HRPISyncRepository_1", "hrmp-hrpi-business", new Object[0]));
        }
        if (CollectionUtils.isEmpty(personIdList) && CollectionUtils.isEmpty(employeeIdList)) {
            throw new KDBizException(ResManager.loadKDString("请至少传一个自然人ID集或企业人ID集。", "HRPISyncRepository_4", "hrmp-hrpi-business", new Object[0]));
        }
        // If both lists are given, both filters apply, so a record must match a listed person and
        // a listed employee.
        if (!CollectionUtils.isEmpty(personIdList)) {
            qFilterList.add(new QFilter("person", "in", personIdList));
        }
        if (!CollectionUtils.isEmpty(employeeIdList)) {
            qFilterList.add(new QFilter("employee", "in", employeeIdList));
        }
        // With queryType "1", only the shared data-status and current-version filters apply. With
        // any other value, explicit datastatus codes are used and iscurrentversion must be "0", so
        // the two modes read different version sets of the same entity.
        if (HRStringUtils.equals("1", queryType)) {
            qFilterList.add(QFilterUtil.getDataStatusFilter());
            qFilterList.add(QFilterUtil.getCurrentQf());
        } else {
            qFilterList.add(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
            qFilterList.add(new QFilter("iscurrentversion", "=", "0"));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.query(select, qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 查询社会工龄、服务年限
     */
    public static List<Map<String, Object>> listIntersectDataSocialworkageAndServicelengthInfo(Date gteDate, Date lteDate, List<Long> personIdList) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        DynamicObject[] empentrelDys = listIntersectInfo("hrpi_empentrel",
                "person,servicelength,bsed,bsled",
                gteDate, lteDate, personIdList, null, null, "2");
        // No matching rows means no persons to look up, so the second query is skipped.
        if (empentrelDys == null || empentrelDys.length == 0) {
            return resultList;
        }
        // Grouping by person id gives both the key set for the second query and the rows to enrich
        // for each person.
        Map<Long, List<DynamicObject>> personIdGroupByEmpentrelList = Arrays.stream(empentrelDys)
                .collect(Collectors.groupingBy(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "person")));

        HRBaseServiceHelper perserlenServiceHelper = new HRBaseServiceHelper("hrpi_perserlen");
        QFilter perserlenFilter = new QFilter("person", "in", personIdGroupByEmpentrelList.keySet());
        perserlenFilter.and(QFilterUtil.getDataStatusFilter());
        perserlenFilter.and(QFilterUtil.getCurrentQf());
        perserlenFilter.and(QFilterUtil.getInitStatusFinish());
        DynamicObject[] perserlenDys = perserlenServiceHelper.query("person,socialworkage", perserlenFilter.toArray());
        Map<Long, BigDecimal> personIdSocialworkageMap = new HashMap<>(16);
        if (perserlenDys != null && perserlenDys.length > 0) {
            // If a person has several perserlen rows, the merge function keeps the first one seen.
            personIdSocialworkageMap.putAll(Arrays.stream(perserlenDys)
                    .collect(Collectors.toMap(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "person"),
                            dy -> dy.getBigDecimal("socialworkage"), (k1, k2) -> k1)));
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : personIdGroupByEmpentrelList.entrySet()) {
            Long personId = entry.getKey();
            List<DynamicObject> empentrelDyList = entry.getValue();
            // This is null when the person has no matching perserlen row, and the null is still
            // written under "socialworkage" in every row for that person.
            BigDecimal socialworkageValue = personIdSocialworkageMap.get(personId);
            List<Map<String, Object>> resultMap = DynamicTransformUtil.dynamicListToMap(empentrelDyList);
            resultMap.forEach(map -> map.put("socialworkage", socialworkageValue));
            resultList.addAll(resultMap);
        }
        return resultList;
    }
}
